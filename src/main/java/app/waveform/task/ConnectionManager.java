package app.waveform.task;

import android.os.Bundle;

/**
 * Receiver of DispatchTask kind 0: a connection event with its data.
 */
public interface ConnectionManager {
    void onEvent(int event, Bundle data);
}
