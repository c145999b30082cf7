/*
 * Moves data between a UsbPort and a DataSink. It uses two 1024-byte receive buffers, which
 * UsbReadThread fills and processBuffers drains in turn, and a lineBuffer that queues outgoing
 * bytes. primaryCount and secondaryCount are the handshake between the two threads: the reader
 * fills a buffer only when its count is 0, and the drain sets the count back to 0 after delivering
 * it, each side holding that buffer's monitor. run starts the read thread and loops on
 * processBuffers, which delivers one buffer and then sends one queued line. In demo mode there is
 * no read thread and no writing; processBuffers makes up records itself. state is 1 when idle, 2
 * when running and 3 when stopping.
 */
package ftdi;

import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;

public final class IoManager implements Runnable {

    public static final String tag = IoManager.class.getSimpleName();
    public final UsbPort port;
    public DataSink listener;
    public final ByteBuffer lineBuffer = ByteBuffer.allocate(1024);
    public boolean demoMode = false;
    /**
     * Selects the buffer the reader fills next; UsbReadThread flips it after a successful read,
     * and processBuffers flips it in demo mode.
     */
    public boolean useSecondBuffer = false;
    /**
     * Selects the buffer the drain reads next. Both sides start at primary and each flips only
     * after a non-empty buffer, so deliveries follow the order in which buffers were filled.
     */
    public boolean flip = false;
    public int primaryCount = 0;
    public int secondaryCount = 0;
    public final ByteBuffer primaryBuffer = ByteBuffer.allocate(1024);
    public final ByteBuffer secondaryBuffer = ByteBuffer.allocate(1024);
    /**
     * Incremented on every demo pass; its low 24 bits go into each made-up voltage record.
     */
    public long demoVoltage = 0L;
    public long ggaCounter = 0L;
    public long deviceCounter = 0L;
    public int state = 1;
    public UsbReadThread readThread = null;

    public final synchronized int getState() {
        return state;
    }

    public IoManager(UsbPort port, DataSink listener) {
        super();
        this.port = port;
        this.listener = listener;
    }

    public final void putBytes(ByteBuffer buf, byte[] data) {
        for (byte b : data) {
            buf.put(b);
        }
    }

    /**
     * Writes a fixed 14-byte record into destination. Bytes 6 to 8 hold demoVoltage's low 24 bits,
     * most significant first, and the record ends with CR LF so frameMessages sees a complete
     * line. For example, demoVoltage 0x010203 gives bytes 1, 2, 3.
     */
    public final void insertVoltage(ByteBuffer destination) {
        Log.d(tag, "DEMOMODE InsertVoltage...");
        byte[] voltage = new byte[14];

        voltage[0] = 36; voltage[1] = 86; voltage[2] = 44; voltage[3] = 0; voltage[4] = 0; voltage[5] = 44;
        voltage[6] = (byte) ((int)(demoVoltage >> 16 & 255L));
        voltage[7] = (byte) ((int)(demoVoltage >> 8 & 255L));
        voltage[8] = (byte) ((int)(demoVoltage & 255L));
        voltage[9] = 44; voltage[10] = 48; voltage[11] = 48; voltage[12] = 13; voltage[13] = 10;

        this.putBytes(destination, voltage);
    }

    /**
     * Returns the count of the buffer that flip selects, which run uses to choose a 5 ms or 10 ms
     * pause; it returns 0 when that buffer is empty.
     */
    public final int processBuffers() {
        ByteBuffer buffer;
        // Each demo pass fills the buffer that is due, only if it is empty, and then alternates.
        // Every 10th primary fill and every 20th secondary fill write the other byte array instead
        // of a voltage record.
        if (demoMode) {
            try {
                ++this.demoVoltage;
                if (!this.useSecondBuffer) {
                    buffer = this.primaryBuffer;
                    synchronized (buffer) {
                        if (this.primaryCount == 0) {
                            if (++this.ggaCounter % 10L == 0L) {
                                Log.d(tag, "DEMOMODE InsertNmeaGGA...");
                                byte[] strNmeaVssNull = new byte[]{};
                                this.putBytes(buffer, strNmeaVssNull);
                            } else {
                                this.insertVoltage(buffer);
                            }

                            // Setting the count hands the buffer to the drain code below.
                            this.primaryCount = buffer.position();
                        }
                    }
                } else {
                    buffer = this.secondaryBuffer;
                    synchronized (buffer) {
                        if (this.secondaryCount == 0) {
                            if (++this.deviceCounter % 20L == 0L) {
                                Log.d(tag, "DEMOMODE InsertDevice...");
                                byte[] deviceName = new byte[]{};
                                this.putBytes(buffer, deviceName);
                            } else {
                                this.insertVoltage(buffer);
                            }

                            this.secondaryCount = buffer.position();
                        }
                    }
                }

                this.useSecondBuffer = !this.useSecondBuffer;

                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                Log.e(tag, "DEMOMODE EXCEPTION: " + e.getMessage());
            }
        }

        int result = 0;
        if (this.primaryCount <= 0 && this.secondaryCount <= 0) {
            result = 0;
        } else {
            DataSink listener;
            if (!this.flip) {
                synchronized (this.primaryBuffer) {
                    result = this.primaryCount;
                    if (this.primaryCount > 0) {
                        if (this.listener != null) {
                            listener = this.listener;
                            // The listener reads the backing array while this monitor is held, so
                            // the reader cannot refill the buffer until onNewData returns.
                            listener.onNewData(this.primaryBuffer.array(), this.primaryCount);
                        }
                        this.primaryBuffer.clear();
                        this.primaryCount = 0;
                        this.flip = true;
                    }
                }
            } else {
                synchronized (this.secondaryBuffer) {
                    result = this.secondaryCount;
                    if (this.secondaryCount > 0) {
                        if (this.listener != null) {
                            listener = this.listener;
                            listener.onNewData(this.secondaryBuffer.array(), this.secondaryCount);
                        }
                        this.secondaryBuffer.clear();
                        this.secondaryCount = 0;
                        this.flip = false;
                    }
                }
            }
        }

        // Outgoing lines are sent only outside demo mode, at most one per call.
        if (!demoMode) {
            this.writeNextLine();
        }

        return result;
    }

    /**
     * Takes the first CR LF terminated line out of lineBuffer and moves the remaining bytes to the
     * front, zeroing the slots they leave. The port write happens after the lock is released.
     * Example: A, B, CR, LF, C with position 5 sends 4 bytes and leaves C at index 0 with position
     * 1. Returns the line length, or 0 when nothing was sent.
     */
    public final int writeNextLine() {
        byte[] buffer = null;
        int result = 0;
        int pos = 0;

        try {
            synchronized(this.lineBuffer) {
                if (this.lineBuffer.position() > 0) {
                    byte[] data = this.lineBuffer.array();

                    // take the first CRLF-terminated line and shift the rest to the front
                    for (int i = 0; i < data.length; ++i) {
                        if (data[i] == "\r\n".getBytes()[0] && data[i + 1] == "\r\n".getBytes()[1]) {
                            pos = i + 2;
                            buffer = new byte[pos];
                            System.arraycopy(data, 0, buffer, 0, pos);
                            ByteBuffer b = this.lineBuffer;
                            int x = 0;

                            for (int y = pos; y < b.position(); ++y) {
                                b.put(x, b.get(y));
                                b.put(y, (byte)0);
                                ++x;
                            }

                            b.position(x);
                            result = pos;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "USIOT EXCEPTION: write" + e.getMessage());
            return pos;
        }

        if (buffer == null) {
            return 0;
        } else {
            try {
                this.port.write(buffer);
                return result;
            } catch (Exception e) {
                Log.e(tag, "USIOT EXCEPTION: write" + e.getMessage());
                return pos;
            }
        }
    }

    public final void run() {
        synchronized(this) {
            // The check and the change to 2 happen under the same monitor as getState, so two
            // threads cannot both start the loop.
            if (this.getState() != 1) {
                throw new IllegalStateException("Already running.");
            }

            this.state = 2;
        }
        // -19 is the urgent-audio level, one of the highest Android thread priorities.
        Process.setThreadPriority(Process.myTid(), -19);
        if (!demoMode) {
            this.readThread = new UsbReadThread(this);
            this.readThread.start();
        }

        try {
            while(this.getState() == 2) {
                int len = this.processBuffers();
                // After delivering data the loop pauses only 5 ms so bursts drain quickly; when
                // idle it pauses 10 ms.
                long stall = len > 0 ? 5L : 10L;
                try {Thread.sleep(stall);} catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.e(tag, "EXCEPTION: run " + e.getMessage(), e);
            if (listener != null) {
                listener.onRunError(e);
            }
        } finally {
            // Goes back to 1 on every exit, whether stopIoManager set 3 or an exception ended the
            // loop.
            synchronized(this) {
                this.state = 1;
            }
        }

    }
}
