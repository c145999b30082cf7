/*
 * Drives a VADER meter over Bluetooth by reusing UsbDriver's VoltTab handling. open and close
 * manage the link and its flags, and write sends commands only while the link is open. onLine
 * turns each received line back into a full CR LF message for the shared parser and passes every
 * result on.
 */
package app.vader;

import app.battery.UsbDriver;
import app.battery.VoltTabParser;
import app.bluetooth.BluetoothHolder;
import app.device.DeviceManager;
import app.math.OnOffGpsSync;
import app.math.Result;

import java.util.ArrayList;

/**
 * A VADER meter: the VoltTab protocol of UsbDriver, carried over a Bluetooth link instead of the
 * FTDI port. Commands are written to the link and each received line is parsed as a VoltTab
 * reply.
 */
public final class VaderDevice extends UsbDriver {
    public final byte[] lineEnding = {13, 10};
    public BluetoothHolder connection = null;
    public boolean initialized = false;
    public boolean connected = false;
    public boolean isOpen = false;
    public String address = "";

    /** Connects the link to address; true when it is open. */
    public final boolean open() {
        // The link counts as open only when a connection object exists and its connect succeeds;
        // connected always mirrors isOpen.
        isOpen = connection != null && connection.connect(address);
        connected = isOpen;
        return isOpen;
    }

    public final void close() {
        if (connection != null) {
            connection.disconnect();
        }
        isOpen = false;
        connected = false;
    }

    @Override
    public boolean write(byte[] data) {
        // The field is read once, so the null check and the write use the same link.
        BluetoothHolder link = connection;
        return link != null && isOpen && link.write(data);
    }

    /** One line from the link, without its ending: parsed as a VoltTab message. */
    public final void onLine(byte[] line) {
        // The ending is restored because the parser works on whole lines. Example: a 5-byte line
        // becomes a 7-byte message ending in 13, 10.
        byte[] message = new byte[line.length + lineEnding.length];
        System.arraycopy(line, 0, message, 0, line.length);
        System.arraycopy(lineEnding, 0, message, line.length, lineEnding.length);
        ArrayList results;
        // The lazy creation of the parser, its hand-off to OnOffGpsSync and the parse all happen
        // under this device's lock.
        synchronized (this) {
            if (VoltTabParser.instance == null) {
                VoltTabParser.instance = new VoltTabParser();
            }
            OnOffGpsSync.instance = VoltTabParser.instance;
            results = OnOffGpsSync.parseBytes(message);
        }
        if (results == null) {
            return;
        }
        for (Object result : results) {
            if (result != null) {
                // Each result reaches this driver's own handler first, then the global
                // DeviceManager.
                handleEvent((Result) result);
                DeviceManager.handleEvent((Result) result);
            }
        }
    }
}
