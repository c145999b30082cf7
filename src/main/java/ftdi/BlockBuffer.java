/*
 * Byte-block holder whose two fields change meaning with the constructor. The int constructor
 * builds a Vector queue guarded by a private lock, which add, poll and clear use. The byte-array
 * constructor wraps one block together with its text. On such an instance the queue methods must
 * not be called, because their Vector casts fail.
 */
package ftdi;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The app's byte-block holder, in two uses. BlockBuffer(int) is the queue of received blocks
 * (lockOrText = lock, data = the Vector of blocks). BlockBuffer(byte[]) is one block handed to the
 * parser (lockOrText = the block as text, one char per byte, data = the raw bytes).
 */
public final class BlockBuffer {
    public final Object lockOrText;
    public final Object data;

    public BlockBuffer(int capacity) {
        lockOrText = new Object();
        // The capacity is only the Vector's initial size, and the queue grows past it.
        data = new Vector<byte[]>(capacity);
    }

    public BlockBuffer(byte[] data) {
        // ISO-8859-1 maps each byte to the char of the same value from 0 to 255, so the text stays
        // index-aligned with the bytes.
        lockOrText = new String(data, StandardCharsets.ISO_8859_1);
        this.data = data;
    }

    /** Queues a block at the tail. */
    @SuppressWarnings("unchecked")
    public final void add(byte[] block) {
        synchronized (lockOrText) {
            ((Vector<byte[]>) data).add(block);
        }
    }

    /** Removes and returns the head block, or null when the queue is empty. */
    @SuppressWarnings("unchecked")
    public final Object poll() {
        synchronized (lockOrText) {
            Vector<byte[]> blocks = (Vector<byte[]>) data;
            // Removing index 0 shifts the rest forward, which gives first-in, first-out order.
            return blocks.isEmpty() ? null : blocks.remove(0);
        }
    }

    /** Drops every queued block. */
    public final void clear() {
        synchronized (lockOrText) {
            ((Vector<?>) data).clear();
        }
    }
}
