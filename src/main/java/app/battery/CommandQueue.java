/*
 * Keeps a first-in, first-out list of frames that need a reply, writes the head through the shared
 * static driver and waits for a matching reply. A sender thread started by UsbDriver calls
 * sendCommand again and again; each call writes commands.get(0) and waits up to 200 ms on lock.
 * onResponse is fed from the receive side and compares the reply with the head. On a match it
 * removes the head, sets responseReceived and notifies the waiting sender. A head that never
 * matches is written four times in all, then dropped.
 */
package app.battery;

import android.util.Log;

import java.util.ArrayList;

import common.MeterProtocol;

import ftdi.FtdiDriver;

public final class CommandQueue {
    /**
     * Static, so every queue writes through the one driver most recently registered by a UsbDriver
     * constructor or initialize; while it is null, sendCommand does nothing.
     */
    public static FtdiDriver driver = null;

    public final ArrayList commands = new ArrayList();
    public final Object lock;
    public boolean responseReceived;
    public int retryCount;
    public boolean running;

    /**
     * The flag is read after the wait, not only through the wake-up. A reply that lands before the
     * wait starts, whose notify finds no waiter, still counts once the 200 ms run out.
     */
    public static void sendCommand(CommandQueue commandQueue) {
        if (driver != null) {
            byte[] command = (byte[]) commandQueue.commands.get(0);
            Log.d("b", "Send command=" + MeterProtocol.formatBytes(command, command.length));
            driver.write((byte[]) commandQueue.commands.get(0));
            synchronized (commandQueue.lock) {
                try {
                    commandQueue.lock.wait(200L);
                } catch (Exception e) {
                }
            }
            if (!commandQueue.responseReceived) {
                int i = commandQueue.retryCount;
                // Misses take retryCount from 0 to 1, 2 and 3, and each time the caller writes the
                // same head again. The fourth miss resets the count and drops the frame.
                if (i < 3) {
                    commandQueue.retryCount = i + 1;
                    return;
                } else {
                    commandQueue.retryCount = 0;
                    commandQueue.commands.remove(0);
                    return;
                }
            }
            // Reset so the next command's wait starts unacknowledged, with all its retries.
            commandQueue.responseReceived = false;
            commandQueue.retryCount = 0;
        }
    }

    /**
     * A match means the shorter array equals some run of the longer one, tried at offsets 0 to the
     * length difference. For example, handleEvent passes a 7-byte command against a 10-byte head
     * (lead byte, those 7 bytes, CR LF): offsets 0 to 3 are tried and offset 1 matches. Equal
     * lengths need an exact match, an empty response matches any head, and a null head never
     * matches.
     */
    public final synchronized void onResponse(byte[] response) {
        synchronized (lock) {
            if (!commands.isEmpty()) {
                byte[] head = (byte[]) commands.get(0);
                boolean matched = false;
                if (head != null) {
                    boolean responseShorter = response.length <= head.length;
                    int offsets = Math.abs(response.length - head.length);
                    int length = Math.min(response.length, head.length);
                    if (responseShorter) {
                        matched = true;
                        for (int i = 0; i <= offsets; i++) {
                            matched = true;
                            for (int j = 0; j < length; j++) {
                                if (response[j] != head[j + i]) {
                                    matched = false;
                                }
                            }
                            if (matched) {
                                break;
                            }
                        }
                    } else {
                        matched = true;
                        for (int i = 0; i <= offsets; i++) {
                            matched = true;
                            for (int j = 0; j < length; j++) {
                                if (head[j] != response[j + i]) {
                                    matched = false;
                                }
                            }
                            if (matched) {
                                break;
                            }
                        }
                    }
                }
                if (matched) {
                    commands.remove(0);
                    responseReceived = true;
                    lock.notify();
                }
            }
        }
    }

    public CommandQueue() {
        running = false;
        responseReceived = false;
        retryCount = 0;
        lock = new Object();
    }
}
