/*
 * Callback run by RecordTask kind 0 with its index and Bundle payload.
 */
package app.waveform.task;

import android.os.Bundle;

/**
 * Receiver of RecordTask kind 0: a connection event with its data.
 */
public interface EventReceiver {
    void onEvent(int event, Bundle data);
}
