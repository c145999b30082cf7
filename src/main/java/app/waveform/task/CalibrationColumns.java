package app.waveform.task;

/**
 * Listener of DispatchTask kind 4.
 */
public interface CalibrationColumns {
    void update(int index);
}
