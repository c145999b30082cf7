/*
 * Handles both closing buttons: kind 1 first writes the wizard's cycle values and correction, and
 * then every kind finishes the activity.
 */
package app.survey;

import android.view.View;

import com.pelsavik.android.tss.SyncWizActivity;

/**
 * The sync wizard's closing buttons: kind 0 Cancel leaves the cycle as it was; kind 1 OK stores
 * the cycle (times, delays and start) in the survey and the meter, and the correction in pref1301.
 */
public final class SyncWizCloseListener implements View.OnClickListener {
    public final SyncWizActivity activity;
    public final int kind;

    public SyncWizCloseListener(SyncWizActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 1) {
            // These are the values the text watchers last parsed, so a field whose text is not a
            // number contributes its previous value.
            activity.viewModel.setCycleTimings(activity.onTime, activity.offTime, activity.onDelay, activity.offDelay);
            activity.viewModel.setCycleEnabled(activity.cycleToggle.getState());
            // The correction goes to PrefStore under its key, separately from the view model.
            app.prefs.PrefStore.putInt("pref1301", activity.prefCorrection);
        }
        // finish runs for every kind, so any kind other than 1 discards the edits.
        activity.finish();
    }
}
