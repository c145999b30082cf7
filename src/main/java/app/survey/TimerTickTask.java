/*
 * Runs on the Timer's thread, so view work is handed off: kind 0 through postInvalidate and kind 1
 * through runOnUiThread. The owner is cast by kind, so kind 0 needs a SyncWizActivity and any
 * other kind a TSSActivity. Both kinds read and write activity fields from the timer thread
 * without locking.
 */
package app.survey;

import com.pelsavik.android.tss.SyncWizActivity;
import com.pelsavik.android.tss.TSSActivity;

import java.util.TimerTask;

import app.device.DeviceManager;

/**
 * The 100 ms tick of a screen, by kind: 0 redraws the sync wizard's chart when a redraw is pending;
 * 1 is the main screen's reading watchdog. Each reading resets TSSActivity.pollCount and arms
 * readingTimeout (ReadingTask); when readingTimeout ticks pass without a reading, the readings are
 * restarted and the status icons updated.
 */
public final class TimerTickTask extends TimerTask {

	public final Object owner;
	public final int kind;

	public TimerTickTask(Object owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				SyncWizActivity activity = (SyncWizActivity) owner;
				WaveformView view = activity.waveformView;
				// Clearing the flag before posting turns any number of redraw requests between
				// ticks into one invalidate.
				if (view != null && view.invalidatePending) {
					view.invalidatePending = false;
					view.postInvalidate();
				}
				break;
			}
			default: {
				final TSSActivity activity = (TSSActivity) owner;
				// A readingTimeout of zero or less disables the watchdog and leaves pollCount
				// untouched.
				if (activity.readingTimeout <= 0)
					break;
				// With readingTimeout 30 the restart comes on the 30th tick without a reading,
				// about 3 s at 100 ms per tick.
				if (++activity.pollCount >= activity.readingTimeout) {
					activity.pollCount = 0;
					// Readings restart only while the device reports it is reading; the status
					// icons are refreshed either way.
					if (DeviceManager.isReading())
						DeviceManager.startReadings(true);
					activity.runOnUiThread(() -> activity.updateStatusIcons(DeviceManager.activeType));
				}
				break;
			}
		}
	}
}
