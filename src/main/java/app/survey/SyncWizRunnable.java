/*
 * Bundles three pieces of wizard view work under one Runnable, chosen by kind; all of them touch
 * views, so they run on the UI thread. Kind 2 pushes the meter's settings into the edit fields and
 * the toggle. The text watchers then copy them into the activity's timing fields before phase and
 * later redraws use them. Kinds 1 and 2 derive phase from the toggle in the same way.
 */
package app.survey;

import android.view.View;

import app.device.DeviceManager;
import app.math.MeterSettings;

import com.pelsavik.android.tss.SyncWizActivity;

/**
 * UI work of the sync wizard, by kind: 0 shows the GPS icon for a new fix, 1 takes the cycle-start
 * toggle into the schedule, 2 fills the fields from the meter's cycle settings after onCreate.
 */
public final class SyncWizRunnable implements Runnable {
    public final SyncWizActivity activity;
    public final int kind;

    public SyncWizRunnable(SyncWizActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Only makes the icon visible; nothing in this class hides it again.
                activity.gpsImage.setVisibility(View.VISIBLE);
                break;
            case 1:
                // The toggle is on when the cycle starts with its OFF part.
                activity.phase = !activity.cycleToggle.getState();
                activity.redraw();
                break;
            default: {
                // The text watchers take each value into the wizard's fields.
                MeterSettings settings = DeviceManager.getInstance().settings;
                activity.onCycleEdit.setText(String.valueOf(settings.onTimeMs));
                activity.offCycleEdit.setText(String.valueOf(settings.offTimeMs));
                activity.onDelayEdit.setText(String.valueOf(settings.onDelayMs));
                activity.offDelayEdit.setText(String.valueOf(settings.offDelayMs));
                activity.correctionEdit.setText(String.valueOf(activity.prefCorrection));
                // The toggle is set to the inverse of autoRange, and phase is then the inverse of
                // the toggle, so phase ends up equal to autoRange.
                activity.cycleToggle.setState(!settings.autoRange);
                activity.phase = !activity.cycleToggle.getState();
                // The spinner position is taken straight from the range index that DeviceManager
                // reports.
                activity.rangeSpinner.setSelection(DeviceManager.getRange());
                // setChecked does not invoke SyncWizControlListener, so the other radios keep
                // whatever state they had.
                activity.correctionRadio.setChecked(true);
                break;
            }
        }
    }
}
