/*
 * Callback interface with one method that receives an int index.
 */
package app.waveform.task;

/**
 * Listener of RecordTask kind 4.
 */
public interface UpdateListener {
    void update(int index);
}
