/*
 * Reader loop for an IoManager. While not stopped, it fills the receive buffer that
 * useSecondBuffer selects, but only when that buffer's count is 0, meaning the drain side has
 * already delivered it. The first two bytes of each read are dropped, and the payload is moved to
 * index 0. Its length is stored as the buffer's count, and the backing array is also passed, with
 * 16, to MeterProtocol.processBytes. stopIoManager ends the loop through the volatile stopped
 * flag, and any exception ends it too.
 */
package ftdi;

import android.os.Process;
import android.util.Log;

import common.MeterProtocol;

public final class UsbReadThread extends Thread {

    public final IoManager ioManager;
    public volatile boolean stopped = false;

    public UsbReadThread(IoManager ioManager) {
        super();
        this.ioManager = ioManager;
    }

    public final void run() {
        Process.setThreadPriority(Process.myTid(), -19);
        try {
            Log.d(IoManager.tag, "UsbSerialIOThread run start priority=" + Process.getThreadPriority(Process.myTid()));
            while (!stopped) {
                boolean cntRead = false;
                if (!this.ioManager.useSecondBuffer) {
                    synchronized (this.ioManager.primaryBuffer) {
                        if (this.ioManager.primaryCount == 0) {
                            int result;
                            // the first two bytes of every read are status bytes
                            if ((result = this.ioManager.port.read(this.ioManager.primaryBuffer.array())) >= 3) {
                                // Example: a 10-byte read gives a count of 8; position(2) followed
                                // by compact moves bytes 2 to 9 down to 0 to 7.
                                result -= 2;
                                this.ioManager.primaryBuffer.position(2);
                                this.ioManager.primaryBuffer.compact();
                                this.ioManager.primaryCount = result;
                                MeterProtocol.processBytes(this.ioManager.primaryBuffer.array(), 16);
                                cntRead = true;
                            }
                        }
                    }
                } else {
                    synchronized (this.ioManager.secondaryBuffer) {
                        if (this.ioManager.secondaryCount == 0) {
                            int result;
                            if ((result = this.ioManager.port.read(this.ioManager.secondaryBuffer.array())) >= 3) {
                                result -= 2;
                                this.ioManager.secondaryBuffer.position(2);
                                this.ioManager.secondaryBuffer.compact();
                                this.ioManager.secondaryCount = result;
                                MeterProtocol.processBytes(this.ioManager.secondaryBuffer.array(), 16);
                                cntRead = true;
                            }
                        }
                    }
                }

                try {
                    // The pause happens outside the buffer's lock, so the drain can deliver in the
                    // meantime.
                    Thread.sleep(15L);
                } catch (Exception ignored) {
                }

                // The reader switches buffers only after a successful read, which keeps it in step
                // with the drain's alternation.
                if (cntRead) {
                    this.ioManager.useSecondBuffer = !this.ioManager.useSecondBuffer;
                }
            }
        } catch (Exception e) {
            Log.e(IoManager.tag, "USIOT EXCEPTION: run" + e.getMessage());
            try {
                this.stopped = true;
            } catch (Exception ignored) {
            }
        }
    }
}
