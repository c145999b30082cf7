/*
 * Handles lost Bluetooth links on the main looper. Every message other than
 * MESSAGE_CONNECTION_LOST is ignored, and the kind fixed at construction picks which shared
 * DeviceManager connection object is marked down. The disconnect callback runs only when that
 * device is the active one.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.device.DeviceManager;

/**
 * Receives the state of a Bluetooth link on the main thread. kind 9 is the iBTVM link, 10 the
 * VADER link. A lost link marks the device unconnected and reports it through
 * DeviceManager.onDisconnected.
 */
public final class DeviceHandler extends Handler {
    public static final int MESSAGE_CONNECTION_LOST = 1;

    public final int kind;

    public DeviceHandler(int kind) {
        super(Looper.getMainLooper());
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MESSAGE_CONNECTION_LOST) {
            return;
        }
        // Any kind other than 9 takes the VADER branch.
        if (kind == 9) {
            synchronized (DeviceManager.ibtvmConnection) {
                DeviceManager.ibtvmConnection.connected = false;
            }
            if (DeviceManager.isIbtvm()) {
                DeviceManager.onDisconnected("IBTVM");
            }
        } else {
            // Both flags are cleared, so the device counts as closed as well as unconnected.
            DeviceManager.vaderDevice.connected = false;
            DeviceManager.vaderDevice.isOpen = false;
            if (DeviceManager.isVader()) {
                DeviceManager.onDisconnected("VADER");
            }
        }
    }
}
