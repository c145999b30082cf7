package app.battery;

import android.util.Log;

import java.util.ArrayList;

import common.MeterProtocol;

import ftdi.FtdiDriver;

/**
 * Commands sent with acknowledgement wait here until a matching response arrives or their retries
 * run out. The head entry is the one in flight.
 */
public final class CommandQueue {
    public static FtdiDriver driver = null;

    public final ArrayList commands = new ArrayList();
    public final Object lock;
    public boolean responseReceived;
    public int retryCount;
    public boolean running;

    /**
     * Requires at least one queued command, because the head is read without checking for
     * emptiness. Does nothing when no driver is registered.
     */
    public static void sendCommand(CommandQueue commandQueue) {
        if (driver != null) {
            byte[] command = (byte[]) commandQueue.commands.get(0);
            Log.d("b", "Send command=" + MeterProtocol.formatBytes(command, command.length));
            driver.write((byte[]) commandQueue.commands.get(0));
            synchronized (commandQueue.lock) {
                try {
                    // Waits up to 200 ms. onResponse wakes this early once the head has been
                    // acknowledged and removed.
                    commandQueue.lock.wait(200L);
                } catch (Exception e) {
                }
            }
            if (!commandQueue.responseReceived) {
                int i = commandQueue.retryCount;
                // Returning here leaves the head in place, so the same command can be written
                // again. The retry count goes 0 to 3, allowing at most four writes before the drop
                // below.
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
     * Compares a response against the head command only. On a match it removes the head and wakes
     * the waiting sender.
     */
    public final synchronized void onResponse(byte[] bArr) {
        synchronized (lock) {
            if (!commands.isEmpty()) {
                byte[] bArr2 = (byte[]) commands.get(0);
                boolean z = false;
                if (bArr2 != null) {
                    boolean z2 = bArr.length <= bArr2.length;
                    int abs = Math.abs(bArr.length - bArr2.length);
                    int min = Math.min(bArr.length, bArr2.length);
                    // The shorter array is searched for inside the longer one at successive
                    // offsets. handleEvent passes bare command names, which sit after the leading
                    // byte of the queued frame.
                    if (z2) {
                        z = true;
                        for (int i = 0; i <= abs; i++) {
                            z = true;
                            for (int i2 = 0; i2 < min; i2++) {
                                if (bArr[i2] != bArr2[i2 + i]) {
                                    z = false;
                                }
                            }
                            if (z) {
                                break;
                            }
                        }
                    } else {
                        z = true;
                        for (int i3 = 0; i3 <= abs; i3++) {
                            z = true;
                            for (int i4 = 0; i4 < min; i4++) {
                                if (bArr2[i4] != bArr[i4 + i3]) {
                                    z = false;
                                }
                            }
                            if (z) {
                                break;
                            }
                        }
                    }
                }
                if (z) {
                    commands.remove(0);
                    responseReceived = true;
                    lock.notify();
                }
            }
        }
    }

    public CommandQueue() {
        new ArrayList();
        running = false;
        responseReceived = false;
        retryCount = 0;
        lock = new Object();
    }
}
