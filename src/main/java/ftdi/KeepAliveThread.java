/*
 * Background loop for a ConnectionBase: it calls the owner's onTick about every 50 ms and, every
 * second pass, sends a three-byte keep-alive command through the owner's UsbDriver. Each
 * keep-alive also moves VoltTabParser.unansweredCount up by one, unless it is -1. stopped is
 * volatile so that disconnect, running on another thread, can end the loop. The owner must be a
 * UsbConnection; otherwise the cast throws and the loop ends.
 */
package ftdi;

import android.util.Log;

import app.battery.UsbConnection;
import app.battery.UsbDriver;
import app.battery.VoltTabParser;

import java.util.Objects;

public final class KeepAliveThread extends Thread {

    public final String tag = KeepAliveThread.class.getSimpleName();
    public final ConnectionBase owner;
    public int tick;
    public volatile boolean stopped = false;

    public KeepAliveThread(ConnectionBase owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        Log.i(tag, "run start...");
        tick = 0;
        Objects.requireNonNull(owner);
        long timeout = 2L;

        try {
            while (!stopped) {
                owner.onTick();
                // tick reaches 2 on the third pass and is then reset, so the command goes out on
                // every second pass after that, about every 100 ms.
                if (tick >= timeout) {
                    UsbDriver driver = ((UsbConnection) owner).driver;
                    if (driver != null) {
                        // keep-alive command: 64 followed by the driver's two command bytes
                        byte[] command = new byte[3];
                        command[0] = 64;
                        System.arraycopy(UsbDriver.CMD_WATCHDOG, 0, command, 1, 2);
                        driver.sendCommand(command, false);
                        int cnt = VoltTabParser.unansweredCount;
                        // A value of -1 is left alone. Any other value is incremented and becomes
                        // -1 once it passes 10; for example, 10 becomes 11 and is then set to -1.
                        if (cnt != -1) {
                            ++cnt;
                            VoltTabParser.unansweredCount = cnt;
                            if (cnt > 10) {
                                VoltTabParser.unansweredCount = -1;
                            }
                        }
                    }

                    tick = 0;
                }

                int millisec = 50;
                try {
                    Objects.requireNonNull(owner);
                    Thread.sleep((long) millisec);
                } catch (InterruptedException e) {
                }

                ++tick;
            }
        } catch (Exception ex) {
            try {
                stopped = true;
            } catch (Exception ignored) {
            }
            Log.e(tag, "EXCEPTION run: " + ex.getMessage());
        }

        Log.i(tag, "run end");
    }
}
