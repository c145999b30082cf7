/*
 * Click listener for the waveform screen's buttons, picked by kind: 0 starts or stops live
 * display, 1 starts or cancels a named recording, 2 empties the plotted samples and resets the
 * voltage marks, and any other kind does nothing.
 */
package app.settings;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.mcmiller.sitesurvey.R;

import app.ui.AlertHelper;

import java.util.ArrayList;

public final class WaveButtonListener implements View.OnClickListener {

    public final WaveformFragment owner;
    public final int kind;

    public WaveButtonListener(WaveformFragment parent, int type) {
        owner = parent;
        kind = type;
    }

    @Override
    public void onClick(View view) {
        switch(kind) {
            case 0:
                // Passing the opposite of the view model's active flag makes each press flip the
                // state.
                owner.setRecording(!owner.viewModel.active);
                Log.d("waveTest", "startListener finished. ");
                break;
            case 1:
                Log.d("RecordTest", "record button pressed");
                // A second press only resets the label and the pending flag; no prompt is shown.
                if (owner.recordPending) {
                    owner.recordButton.setText(R.string.record);
                    owner.recordPending = false;
                } else {
                    owner.recordButton.setText(R.string.stop_recording);
                    owner.recordPending = true;
                    // The ring buffer is emptied before the name prompt, so a recording never
                    // starts with earlier samples.
                    owner.ringBuffer.clear();
                    // The default name numbers one past the stored count; a stored 4 gives
                    // "waveform5".
                    int waveformNumber = app.prefs.PrefStore.getInt("pref1303") + 1;
                    String defaultName = "waveform" + waveformNumber;
                    Intent intent = AlertHelper.textInputIntent(owner.requireContext(),
                            owner.getResources().getString(R.string.enter_waveform_name),
                            defaultName,
                            1,
                            owner.getResources().getString(R.string.ok),
                            owner.getResources().getString(R.string.cancel),
                            false);
                    owner.resultLauncher.launch(intent);
                    Log.d("RecordTest", "called promptForWaveformName()");
                }
                break;
            case 2:
                if (owner.waveAdapter != null) {
                    // A new empty list replaces the items and the adapter is notified, so the
                    // chart redraws with no columns.
                    owner.waveAdapter.fragment.waveAdapter.items = new ArrayList<>();
                    owner.waveAdapter.notifyDataSetChanged();
                }
                owner.voltTop = 0;
                // The top mark returns to 0 and the low mark to 1000, or to -1000 when topNegative
                // is set.
                owner.voltLow = (owner.topNegative) ? -1000 : 1000;
                break;
            default:
                break;
        }
    }

}
