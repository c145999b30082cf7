/*
 * Dispatches wizard clicks by the kind fixed at construction. The collect kind toggles on
 * activity.collecting: while set it hands over to stopCollect, otherwise it clears both reading
 * stores, takes the base time from the typed text, sizes the window from the cycle times, restarts
 * the meter's readings and schedules collectTask. redraw runs last, so the chart shows the cleared
 * state.
 */
package app.survey;

import android.view.View;
import android.widget.RadioButton;

import com.mcmiller.sitesurvey.R;

import app.device.DeviceManager;
import com.pelsavik.android.tss.SyncWizActivity;

/**
 * Clicks in the sync wizard, by kind: 0 a value's radio button (only one is checked; it picks the
 * value that chart drags adjust), 1 and 2 show and hide the help page, 3 starts or stops
 * collecting readings.
 */
public final class SyncWizControlListener implements View.OnClickListener {
    public final SyncWizActivity activity;
    public final int kind;

    public SyncWizControlListener(SyncWizActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                // Comparing each radio by identity with the clicked view unchecks the other four,
                // so the five behave as one group.
                for (RadioButton radio : new RadioButton[]{activity.correctionRadio, activity.onCycleRadio,
                        activity.onDelayRadio, activity.offCycleRadio, activity.offDelayRadio}) {
                    radio.setChecked(radio == v);
                }
                break;
            case 1:
                activity.helpPage.setVisibility(View.VISIBLE);
                break;
            case 2:
                activity.helpPage.setVisibility(View.INVISIBLE);
                break;
            default:
                // A second press while collecting stops the collection instead of restarting it.
                if (activity.collecting) {
                    activity.stopCollect();
                    break;
                }
                // A collection spans five cycles from the typed start time; the readings of the
                // previous one are dropped. collectTask reports a collection that gets no reading.
                activity.readings.clear();
                activity.waveformData.clearReadings();
                // The parsed time becomes the base of the schedule that the renderer's
                // drawVoltageWaveform walks.
                activity.baseTime = activity.parseTime(activity.startTimeEdit.getText().toString());
                // With onTime 1000 and offTime 2000 the window is 5 * 3000 = 15000 ms.
                activity.durationMs = 5 * (activity.onTime + activity.offTime);
                activity.collecting = true;
                // the main screen stopped the meter's readings when the wizard covered it
                DeviceManager.startReadings(true);
                activity.progressBar.setProgress(0);
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.collectButton.setText(R.string.wiz_stop_collect);
                // The task fires 2000 ms after the window ends: 17000 ms for that example.
                activity.handler.postDelayed(activity.collectTask, activity.durationMs + 2000L);
                activity.redraw();
                break;
        }
    }
}
