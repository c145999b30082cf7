package app.survey;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.ui.AlertHelper;
import app.device.DeviceManager;

import com.pelsavik.android.tss.WaveformActivity;

import java.util.ArrayList;

/**
 * The action picks the behaviour: 0 toggles sampling, 1 toggles recording, 2 clears the list, 3
 * acts as Back. Any other value does nothing.
 */
public final class WaveformButtonListener implements View.OnClickListener {
    public final WaveformActivity activity;
    public final int action;

    public WaveformButtonListener(WaveformActivity act, int iAction) {
        action = iAction;
        activity = act;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
// Start meter sampling:
//**********************
            case 0:
                activity.adapter.notifyDataSetChanged();  // make sure data is up to date
                DeviceManager.startReadings(false);  // the covered main screen stopped them
                if (activity.onOffMode) {
        		/*
        		 * This branch only runs if device settings are in
        		 * "On/Off" mode:
        		 */
                    if (activity.isStarted) {
                        activity.startButton.setText("Start");
                        activity.interceptFrame.setVisibility(View.GONE);  // allow scrolling
                        activity.isStarted = false;
                    } else {
                        if (activity.adapter.getItemCount() > 0)
                            activity.waveRecycler.scrollToPosition(0);  // Scroll to top:
                        // A new Handler is made on each start, and the first rateTimer call runs
                        // 200 ms later.
                        activity.handler = new Handler();
                        activity.handler.postDelayed(activity::rateTimer, 200);
                        activity.startButton.setText("Pause");
                        // The visible intercept frame blocks scrolling while running. The stop
                        // branch hides it again.
                        activity.interceptFrame.setVisibility(View.VISIBLE);

                        activity.isStarted = true;
                    }
                } else { // 'On' mode
                    if (activity.isStarted) {
                        // Reset pause button, length input text, stop live meter updating:
                        activity.startButton.setText("Start");
                        activity.lengthInput.setEnabled(true);
                        activity.interceptFrame.setVisibility(View.GONE);  // allow scrolling
                        activity.isStarted = false;
                    } else {
                        if (activity.adapter.getItemCount() > 0)
                            activity.waveRecycler.scrollToPosition(0);  // Scroll to top:

                        // Update action button, enable live-meter updates:
                        activity.startButton.setText("Pause");
                        // The length field is locked while running so the sample length cannot
                        // change mid-run.
                        activity.lengthInput.setEnabled(false);
                        activity.interceptFrame.setVisibility(View.VISIBLE);
                        activity.isStarted = true;
                        activity.handler = new Handler();
                        activity.handler.postDelayed(activity::rateTimer, 200);

                        // Determine seconds to sample:
                        try {
                            activity.seconds = Integer.parseInt(activity.lengthInput.getText().toString());
                        } catch (NumberFormatException e) {
                            activity.seconds = 0;  // empty entry falls back to the minimum below
                        }
                        // The length is clamped to 5..20 seconds and the field is rewritten to
                        // match. For example, 3 becomes 5 and 30 becomes 20.
                        if (activity.seconds < 5) {
                            activity.seconds = 5;
                            activity.lengthInput.setText(Integer.toString(5));
                        } else if (activity.seconds > 20) {
                            activity.seconds = 20;
                            activity.lengthInput.setText(Integer.toString(20));
                        }
                    }
                }
                break;

// Start recording of sample time segment:
//****************************************
            case 1:
                if (activity.recording) {
                    activity.recordButton.setText("Record");
                    activity.recording = false;
                } else {
                    activity.recordButton.setText("Stop Recording");
                    activity.recording = true;
                    // The buffer is emptied before each new recording so old samples are not mixed
                    // in.
                    activity.recordQueue.clear();
                    // The default name is the stored WaveId plus one. For example, WaveId 4 gives
                    // "waveform5". This code only reads the counter.
                    int waveCount = activity.getPreferences(Activity.MODE_PRIVATE).getInt("WaveId", 0) + 1;
                    WaveformActivity context = activity.self;
                    Activity current = WaveformActivity.sInstance;
                    String defaultName = "waveform" + waveCount;
                    // Ask for the name of the new waveform:
                    try {
                        // Request code 53 marks the result as the reply to the name prompt.
                        current.startActivityForResult(AlertHelper.textInputIntent(context, "Enter Waveform Name",
                                defaultName, -1, "OK", "Cancel", false), 53);
                    } catch (Exception e) { }
                    Log.d("RecordTest", "called promptForWaveformName()");
                }
                break;


// Delete items from recycler view:
//*********************************
            case 2:
                    adapterClear(activity.adapter);
                // Force the max volts defaults:
                activity.measuredMax = 0;
                activity.maxVolts = 1000;
                break;


// "Back" button pressed:
//***********************
            case 3:
                activity.onBackPressed();
                break;
        }
    }
    /**
     * A null adapter is ignored. The new list is put on the adapter held by the owner activity and
     * on the activity's waveforms, which the sampling fills, then the argument is refreshed.
     */
    private void adapterClear(PointAdapter adapter) {
        if (adapter != null) {
            ((WaveformActivity) adapter.activity).adapter.data = activity.waveforms = new ArrayList<>();
            adapter.notifyDataSetChanged();
        }
    }
}
// End of WaveformButtonListener class
//**************************************************
