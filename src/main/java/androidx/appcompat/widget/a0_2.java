package androidx.appcompat.widget;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The app's own byte-block holder, kept under the name R8 gave it (two app classes were merged
 * into it). a0_2(int) is the queue of received blocks (c = lock, d_2 = the Vector of blocks).
 * a0_2(byte[]) is one block handed to the parser (c = the block as text, one char per byte,
 * d_2 = the raw bytes).
 */
public final class a0_2 {
    public final Object c;
    public final Object d_2;

    public a0_2(int capacity) {
        c = new Object();
        d_2 = new Vector<byte[]>(capacity);
    }

    public a0_2(byte[] data) {
        c = new String(data, StandardCharsets.ISO_8859_1);
        d_2 = data;
    }

    /** Queues a block at the tail. */
    @SuppressWarnings("unchecked")
    public final void add(byte[] block) {
        synchronized (c) {
            ((Vector<byte[]>) d_2).add(block);
        }
    }

    /** Removes and returns the head block, or null when the queue is empty. */
    @SuppressWarnings("unchecked")
    public final Object b() {
        synchronized (c) {
            Vector<byte[]> blocks = (Vector<byte[]>) d_2;
            return blocks.isEmpty() ? null : blocks.remove(0);
        }
    }

    /** Drops every queued block. */
    public final void a() {
        synchronized (c) {
            ((Vector<?>) d_2).clear();
        }
    }
}
