/*
 * Runs one of two follow-up checks for the sync wizard, chosen by the mode fixed at construction.
 * The keyboard check reads the activity's touchedView and current focus only when the posted
 * lambda runs. The other check looks at the readings list at the moment the task runs.
 */
package app.survey;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelsavik.android.tss.SyncWizActivity;
import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

/**
 * Runnable posted by {@link SyncWizActivity}: mode 0 waits briefly and then hands over to the
 * UI thread; any other mode reports a failed waveform read when no readings arrived.
 */
public final class SyncWizCheckTask implements Runnable
{
	/**
	 * 0 selects the delayed keyboard check; every other value selects the empty-readings check.
	 */
	public final int mode;
	public final SyncWizActivity activity;

	public SyncWizCheckTask(SyncWizActivity activity, int mode){
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Mode 0 is meant for a worker thread: it waits 50 ms before posting to the UI thread, and
		// an interrupt only cuts the wait short.
		switch (mode)
		{
			case 0:
				try{
					Thread.sleep(50);
				}catch(Exception ignored){
				}
				// All view and input-method work stays inside the posted lambda, because the sleep
				// above runs off the UI thread.
				activity.runOnUiThread(() -> {
					// A touch that landed on no input field hides the keyboard.
					View focus = activity.getCurrentFocus();
					// touchedView is read when the lambda runs, not when the task was created, so
					// a touch recorded during the 50 ms wait still counts.
					if (activity.touchedView == null && focus != null)
						((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
				});
				break;
			default:
				// Only an empty list triggers the reset; any reading at all skips it.
				if (activity.readings.size() == 0) {
					// No readings arrived: reset and tell the user.
					activity.resetState();
					// resetState runs first, so the wizard is already cleared when the failure
					// status appears.
					TSSActivity.showStatus(activity.getString(R.string.read_waveform_failed), false);
				}
		}
	}
}
