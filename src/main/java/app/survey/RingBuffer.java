package app.survey;

import app.settings.WaveformFragment;

/**
 * Fixed capacity of 5000 slots. count is the number of entries waiting, and poll advances head,
 * wrapping to 0 at the end of the array.
 */
public final class RingBuffer {
// Ring buffer for temporary storage of objects.
// Only stores Object instances.
//*****************************************************************
    public final int kind;

    public int count = 0;
    public int head = 0;
    public int tail = 0;
    public Object[] buffer;

    public RingBuffer () {
        kind = 0;
        buffer = new Object[5000];
    }

    // The capacity is fixed; the arguments are not used.
    public RingBuffer (WaveformFragment fragment, int mode) {
        kind = 1;
        buffer = new Object[5000];
    }

    /**
     * Only the indices and count are reset. Old references stay in the array until overwritten.
     */
    public final void clear () {
    // Resets the ring buffer to a blank state.
    // Current values are removed.
    //***********************************
        switch (kind) {
            case 0:
                count = 0;
                tail = 0;
                head = 0;
                break;

            default:
                count = 0;
                tail = 0;
                head = 0;
        }
    }
// End of ring buffer clear method
//**********************************

    /**
     * Stores an object at the tail. When full, the oldest entry is overwritten and head moves on.
     */
    public final void add (Object item) {
        buffer[tail++] = item;
        if (tail >= buffer.length) {
            tail = 0;
        }
        if (count < buffer.length) {
            count++;
        } else if (++head >= buffer.length) {
            head = 0;
        }
    }

    public final boolean isEmpty () {
        return count == 0 && true;
    }

    public final Object poll () {
    // Get the next available object in the ring buffer.
    // Returns null, if buffer is empty.
    //*************************************************
        if (count != 0) {
            // The slot is not cleared, so the buffer keeps a reference to the returned object.
            Object result = buffer[head++];
            if (head >= buffer.length) {
                head = 0;
            }

            count--;
            return result;
        }
        // A stored null cannot be told apart from an empty buffer. Use isEmpty() to check.
        return null;
    }
// End of ring buffer poll method
//*********************************

} // End of RingBuffer class
//***********************************
