/*
 * connect closes any old link, opens an RFCOMM socket to the address and starts a reader thread
 * that runs readLoop. readLoop collects bytes in pending until its tail matches lineEnd, then
 * hands the line without its ending to listener. write sends data under the object's monitor.
 * close sets closing and drops socket and output, which lets readLoop tell a deliberate close from
 * a lost link. socket, output and closing are shared between the calling thread and the reader
 * thread, and are read and written under this instance's monitor.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import app.handler.DeviceHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (SPP) link to a Bluetooth meter. Received bytes are split at lineEnd and each line,
 * without its ending, goes to the line listener; a link that drops is posted to the handler.
 */
public final class BluetoothHolder {
    public static final String TAG = BluetoothHolder.class.getSimpleName();
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Read once at class load. If getDefaultAdapter returns null, the call in connect throws, the
     * catch logs it, and connect returns false.
     */
    public static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Called on the reader thread, once per completed line. The line never includes lineEnd and is
     * never empty.
     */
    public interface LineListener {
        void onLine(byte[] line);
    }

    /**
     * Byte sequence that ends a line. It may be several bytes long and is matched against the tail
     * of pending after every received byte.
     */
    public final byte[] lineEnd;
    public final LineListener listener;
    /**
     * Gets MESSAGE_CONNECTION_LOST only when the link drops without close having been called.
     */
    public final Handler handler;
    /** Sample period of the meter in ms; 0 while readings are stopped. */
    public int sampleTime;
    public BluetoothSocket socket = null;
    public OutputStream output = null;
    /**
     * Bytes of the current partial line. It is reset when a line completes or when stop runs.
     */
    public final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Set by close before the socket is closed, so the reader's failed read is not reported as a
     * lost link. connect clears it once a new socket is in place.
     */
    public boolean closing = false;

    public BluetoothHolder(int periodMs, byte[] lineEnd, LineListener listener, Handler handler) {
        this.sampleTime = periodMs;
        this.lineEnd = lineEnd;
        this.listener = listener;
        this.handler = handler;
    }

    /** Opens the link to the device with this address and starts reading; false on failure. */
    public final boolean connect(String address) {
        // Closing first marks any previous link as closing, so its reader ends without reporting a
        // lost link.
        close();
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // Discovery is cancelled before the blocking connect, because an active scan slows
            // connection setup.
            adapter.cancelDiscovery();
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            // The new socket is published under the lock, so readLoop and write see it together
            // with the cleared closing flag.
            synchronized (this) {
                socket = s;
                output = s.getOutputStream();
                closing = false;
            }
            final InputStream input = s.getInputStream();
            // readLoop is given s so it can later check whether its socket is still the current
            // one.
            new Thread(() -> readLoop(s, input)).start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "connect " + address + ": " + e.getMessage());
            // A failed connect still runs close, which leaves socket and output null and closing
            // true.
            close();
            return false;
        }
    }

    public final void readLoop(BluetoothSocket s, InputStream input) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int count = input.read(buffer);
                // End of stream is turned into an IOException, so it takes the same exit path as a
                // read failure.
                if (count < 0) {
                    throw new IOException("end of stream");
                }
                for (int i = 0; i < count; i++) {
                    // Each byte is appended and the whole buffer is copied to check its tail. For
                    // example, with lineEnd {13,10} and bytes '1','2',13,10, the fourth byte
                    // completes a 4-byte line and text gets the two bytes '1','2'.
                    pending.write(buffer[i]);
                    byte[] line = pending.toByteArray();
                    if (endsWithLineEnd(line)) {
                        pending.reset();
                        byte[] text = new byte[line.length - lineEnd.length];
                        System.arraycopy(line, 0, text, 0, text.length);
                        // A line made only of lineEnd gives an empty text, which is dropped.
                        if (text.length > 0) {
                            // Exceptions from the listener are caught per line, so one bad line
                            // does not stop the reader.
                            try {
                                listener.onLine(text);
                            } catch (Exception e) {
                                Log.e(TAG, "line: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            boolean lost;
            synchronized (this) {
                // The link counts as lost only if this reader's socket is still current and close
                // was not called. After a reconnect, socket != s, so the old reader exits quietly.
                lost = socket == s && !closing;
            }
            Log.d(TAG, "read ended: " + e.getMessage() + (lost ? " (link lost)" : ""));
            if (lost) {
                // close runs before the message is posted, so the handler sees the link already
                // down.
                close();
                handler.obtainMessage(DeviceHandler.MESSAGE_CONNECTION_LOST).sendToTarget();
            }
        }
    }

    /**
     * Compares the last lineEnd.length bytes of line. For example, a 5-byte line with a 2-byte
     * lineEnd compares line[3] and line[4].
     */
    public final boolean endsWithLineEnd(byte[] line) {
        if (line.length < lineEnd.length) {
            return false;
        }
        for (int i = 0; i < lineEnd.length; i++) {
            if (line[line.length - lineEnd.length + i] != lineEnd[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronized so that writes never interleave and close cannot clear output in the middle of
     * a write. Returns false when there is no link or when the write fails.
     */
    public final synchronized boolean write(byte[] data) {
        if (output == null) {
            return false;
        }
        try {
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write: " + e.getMessage());
            return false;
        }
    }

    /** Readings stopped: drops any partial line and clears the sample period. */
    public final void stop() {
        // The socket stays open and the reader thread keeps running.
        sampleTime = 0;
        pending.reset();
    }

    /**
     * Does the same as close.
     */
    public final void disconnect() {
        close();
    }

    public final synchronized void close() {
        // closing is set before socket.close, because closing the socket makes readLoop's blocked
        // read throw and readLoop checks this flag.
        closing = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close: " + e.getMessage());
        }
        socket = null;
        output = null;
    }
}
