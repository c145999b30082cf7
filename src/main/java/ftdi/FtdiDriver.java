/*
 * Opens the first attached USB device that a DeviceType accepts and runs an IoManager on a
 * single-thread executor. The IoManager's callback feeds each received chunk into frameMessages,
 * which rebuilds CR LF terminated messages in buffer and passes each one to the UsbDriver subclass
 * through fillServiceBuffer and flushBuffer. Outgoing bytes go the other way: write queues them
 * into the IoManager's lineBuffer. Each method casts this to UsbDriver, so only a UsbDriver
 * subclass works here. The subclass must allocate buffer and buffers before frameMessages runs,
 * and lock guards both.
 */
package ftdi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.battery.UsbDriver;

import com.pelsavik.android.mcmlibs.general.MyApplication;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FtdiDriver {

    public UsbManager usbManager = null;
    public UsbPort port = null;
    public ExecutorService executor = null;
    public IoManager ioManager = null;

    public boolean opened = false;
    public final Object lock = new Object();

    /**
     * Reassembly area for partial messages; its valid bytes start at index 0, and bufferLength
     * counts them.
     */
    public byte[] buffer = null;
    public int bufferLength = 0;
    /**
     * Service slots; frameMessages forwards only a message that fits in buffers[0].length, and
     * startDevice zeroes the first bufferCount of them.
     */
    public byte[][] buffers = null;
    public int bufferIndex = 0;
    public int bufferCount = 1;

    public final String tag = FtdiDriver.class.getSimpleName();

    public DataSink listener = null;
    /**
     * Handed to each IoManager created here, so received data reaches frameMessages on the
     * IoManager's thread; onRunError only logs.
     */
    public final DataSink callback = new DataSink() {
        @Override
        public void onNewData(byte[] data, int length) {
            frameMessages(data, length);
        }

        @Override
        public void onRunError(Exception e) {
            Log.e(tag, "Io manager stopped: " + e.getMessage());
        }
    };

    public FtdiDriver() {
        super();
        try {
            usbManager = (UsbManager) MyApplication.getAppContext().getSystemService(Context.USB_SERVICE);
            executor = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
        }

    }

    /**
     * Scans devices in the order UsbManager lists them and tries every DeviceType on each, in
     * declaration order; the first non-null port wins. A failure leaves port null and opened
     * false, so calling this again simply retries.
     */
    public final void startDevice() {
        Log.d(tag, "Start device...baud=921600");

        UsbPort found = null;
        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            for (DeviceType type : DeviceType.values()) {
                found = type.open(usbManager, device);
                if (found != null) {
                    break;
                }
            }

            if (found != null) {
                break;
            }
        }
        port = found;

        if (port == null) {
            Log.e(tag, "ERROR - opening device ");
            opened = false;
        } else {
            Log.d(tag, "Device opening: " + port);

            try {
                // Clears reassembly state left from an earlier session before new data arrives; a
                // null buffer throws here and the exception is ignored.
                bufferIndex = 0;

                synchronized (lock) {
                    Arrays.fill(buffer, (byte) 0);

                    for (int i = 0; i < bufferCount; ++i) {
                        Arrays.fill(buffers[i], (byte) 0);
                    }
                }
            } catch (Exception ignored) {
            }

            UsbDriver driver = (UsbDriver) this;
            Log.d(driver.logTag, "start device...baud=921600");
            try {
                driver.port.open();
                // Tells any earlier IoManager and its read thread to stop before a new one is
                // submitted.
                driver.stopIoManager();
                Log.d(driver.tag, "Start io manager...");
                try {
                    if (driver.port != null && driver.executor != null) {
                        IoManager manager = new IoManager(driver.port, driver.callback);
                        driver.ioManager = manager;
                        manager.demoMode = false;
                        // The executor has a single thread, so if the old manager has not yet left
                        // its loop, the new one waits in the queue behind it.
                        driver.executor.submit(manager);
                    }
                } catch (Exception ignored) {
                }
                driver.opened = true;
                Log.d(driver.logTag, "");
            } catch (Exception e) {
                String message = e.getMessage();
                Log.e(driver.tag, "Error opening device: " + message);
                // Closes the half-opened port after a failure; errors from close are ignored.
                try {
                    driver.port.close();
                } catch (Exception ignored) {
                }
                driver.port = null;
                driver.opened = false;
            }
        }
    }

    public final void stopDevice() {
        Log.d(tag, "Stop device");
        try {
            Log.d(((UsbDriver) this).logTag, "stop device");
            stopIoManager();

            if (port != null) {
                port.close();
            }

            port = null;
            opened = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the session without waiting: state 3 makes IoManager.run leave its loop at its next
     * check, and the stopped flag ends the read thread's loop. Neither thread is joined, so both
     * may still be running when this returns.
     */
    public final void stopIoManager() {
        Log.d(tag, "Stop io manager");
        try {
            if (ioManager != null) {
                synchronized (ioManager) {
                    // Only a running manager (state 2) is moved to 3; state 1 means run has not
                    // entered its loop.
                    if (ioManager.getState() == 2) {
                        ioManager.state = 3;
                    }

                    UsbReadThread thread = ioManager.readThread;
                    Objects.requireNonNull(thread);

                    try {
                        thread.stopped = true;
                    } catch (Exception ignored) {
                    }

                    ioManager.readThread = null;
                }
            }

            ioManager = null;
        } catch (Exception e) {
        }
    }

    /**
     * Appends received bytes to buffer and hands each complete message, from its '$' to its CR LF,
     * through a service buffer slot to the listener. Bytes before a '$' are dropped; a full buffer
     * without a line end is discarded.
     */
    public final void frameMessages(byte[] data, int length) {
        UsbDriver driver = (UsbDriver) this;
        synchronized (lock) {
            // Bytes beyond the free space are dropped. For example, with a 256-byte buffer holding
            // 250 bytes, only 6 of 10 arriving bytes are copied.
            int count = Math.min(length, buffer.length - bufferLength);
            System.arraycopy(data, 0, buffer, bufferLength, count);
            bufferLength += count;
            int start = 0;
            for (int i = 0; i + 1 < bufferLength; i++) {
                if (buffer[i] == 13 && buffer[i + 1] == 10) {
                    int end = i + 2;
                    int first = start;
                    // Skips bytes before the '$' inside this line; if there is no '$', first
                    // reaches end and the line is ignored.
                    while (first < end && buffer[first] != 36) {
                        first++;
                    }
                    int size = end - first;
                    // Example: x, x, $, A, B, CR, LF finds CR at i 5, so end is 7, first is 2 and
                    // size is 5; flushBuffer runs only if fillServiceBuffer accepts the slot.
                    if (first < end && size <= buffers[0].length && driver.fillServiceBuffer(first, size)) {
                        driver.flushBuffer(size);
                    }
                    start = end;
                    // The loop's own increment then resumes scanning right after the LF.
                    i = end - 1;
                }
            }
            // A full buffer with no complete line could never advance, so all of it is discarded.
            if (start == 0 && bufferLength == buffer.length) {
                start = bufferLength;
            }
            // Moves the unfinished tail to the front so the next chunk appends after it.
            System.arraycopy(buffer, start, buffer, 0, bufferLength - start);
            bufferLength -= start;
        }
    }

    public final String getDeviceName() {
        return port != null ? port.getDevice().getDeviceName() : "Unknown";
    }

    /**
     * Queues data for writeNextLine to send, all or nothing. Returns false when there is no
     * IoManager or lineBuffer has less room than data. The bytes go out only once a CR LF
     * completes a line in lineBuffer.
     */
    public boolean write(byte[] data) {
        boolean success = false;
        if (ioManager != null) {
            ByteBuffer lineBuffer = ioManager.lineBuffer;

            synchronized (lineBuffer) {
                int prevPosition = lineBuffer.position();
                if (lineBuffer.remaining() >= data.length) {
                    lineBuffer.put(data);
                }
                if (lineBuffer.position() - prevPosition == data.length) {
                    success = true;
                }
            }
        }

        return success;
    }
}
