/*
 * Moves received USB data from the driver's callback into the inherited queue and drains it on
 * each onTick, one block at a time. flushTask queues a copy of each message. onTick polls a block
 * and copies it into pendingData through storePending. It then parses that block under dataLock
 * with the VoltTabParser installed on OnOffGpsSync, and sends each Result to the driver and then
 * to DeviceManager. pendingData is a one-slot buffer: storePending fills it only while it is null,
 * and onTick clears it after every pass. terminateConnection stops the driver, disconnects it and
 * empties the queue.
 */
package app.battery;

import android.util.Log;

import ftdi.BlockBuffer;

import app.device.DeviceManager;

import app.math.OnOffGpsSync;

import app.math.Result;

import ftdi.ConnectionBase;

import ftdi.DataSink;

import ftdi.FtdiDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Drains received byte blocks from queue, parses them into Result objects, and hands each one to
 * both the USB driver and DeviceManager.
 */
public final class UsbConnection extends ConnectionBase {
    /**
     * Held by onTick while it reads pendingData, parses it and dispatches the results, so one
     * block is handled at a time under this lock.
     */
    public final Object dataLock = new Object();
    /** Takes each framed message from the driver and queues a copy for onTick. */
    public final DataSink flushTask = new DataSink() {
        @Override
        public void onNewData(byte[] data, int length) {
            // Arrays.copyOf makes a new array of exactly length bytes, so the queued block holds
            // only the valid bytes and shares nothing with the array passed in.
            queue.add(Arrays.copyOf(data, length));
        }

        // Run errors are dropped: nothing is logged and the queue is left unchanged.
        @Override
        public void onRunError(Exception e) {
        }
    };
    /**
     * Non-null while a block is being handled. storePending refuses any new block until onTick
     * sets this back to null.
     */
    public byte[] pendingData = null;

    /**
     * Gets every non-null Result before DeviceManager does. terminateConnection also uses it to
     * stop and disconnect the device.
     */
    public UsbDriver driver;
    public final String logTag = UsbConnection.class.getSimpleName();

    @Override
    public final void onTick() {
        try {
            while (true) {
                // The size check reads the Vector that the BlockBuffer holds. The poll below goes
                // through queue itself.
                BlockBuffer pending = queue;
                boolean empty;
                // The emptiness check is done under the queue's own lock. An empty queue ends this
                // tick.
                synchronized (pending.lockOrText) {
                    empty = ((Vector) pending.data).size() == 0;
                }
                if (empty) {
                    return;
                }
                // A block is parsed only if storePending accepted it. A null block is skipped, but
                // pendingData is still reset below.
                if (storePending((byte[]) queue.poll())) {
                    synchronized (dataLock) {
                        byte[] block = pendingData;
                        // The parser is created lazily and installed on OnOffGpsSync before every
                        // parse, so parseBytes always uses this parser.
                        if (VoltTabParser.instance == null) {
                            VoltTabParser.instance = new VoltTabParser();
                        }
                        OnOffGpsSync.instance = VoltTabParser.instance;
                        // parseBytes sees the parser installed just above. The returned list may
                        // hold null entries, which the loop skips.
                        ArrayList results = OnOffGpsSync.parseBytes(block);
                        // The size is read once, before the loop starts.
                        final int size = results.size();
                        int i = 0;
                        while (i < size) {
                            final Result result = (Result) results.get(i);
                            // Null entries in the parse result are skipped. Each non-null result
                            // goes to the driver first, then to DeviceManager.
                            if (result != null) {
                                driver.handleEvent(result);
                                DeviceManager.handleEvent(result);
                            }
                            i++;
                        }
                    }
                }
                // Clearing this lets storePending accept the next block on the following loop
                // pass.
                pendingData = null;
            }
        } catch (Exception e) {
            // Any exception ends this tick early. Blocks still in the queue wait for the next
            // onTick. The message and stack trace are logged under logTag.
            Log.e(logTag, new StringBuilder("EXCEPTION PP: ").append(e.getMessage()).append("\n")
                    .append(Arrays.toString(e.getStackTrace())).toString());
        }
    }

    /**
     * Copies the block only when nothing is pending. It returns false for null input or when a
     * block is already held.
     */
    public final boolean storePending(byte[] block) {
        if (block == null) {
            return false;
        }
        try {
            if (pendingData == null) {
                // A fresh array of the same length is filled, so pendingData never shares the
                // polled block. For example, a 20-byte block gives a new 20-byte pendingData.
                pendingData = new byte[block.length];
                System.arraycopy(block, 0, pendingData, 0, block.length);
                return true;
            }
        } catch (Exception e) {
            Log.e(logTag, "EXCEPTION MP: " + e.getMessage());
        }
        // Reached when a block is already held or when the copy threw.
        return false;
    }

    public UsbConnection(UsbDriver usbDriver) {
        // This driver is the one that onTick's handleEvent and terminateConnection use.
        driver = usbDriver;
    }

    public final void terminateConnection() {
        // Every exception is swallowed. If stopDevice throws, the disconnect and the queue clear
        // below are also skipped.
        try {
            Log.d(logTag, "UsbTerminateConnect...");
            // Device stop and disconnect are skipped when no driver is attached.
            FtdiDriver connection = driver;
            if (connection != null) {
                connection.stopDevice();
                disconnect(driver.getDeviceName(), false, true);
            }
            // Drops every block not yet handled. This runs even when no driver is attached.
            queue.clear();
        } catch (Exception e) {
        }
    }
}
