package app.settings;

import android.view.View;
import android.widget.AdapterView;

import app.device.DeviceManager;

/**
 * Spinner selection listener for {@link WaveformFragment}
 */
public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

    /**
     * The kind value for the range spinner. Any other kind is treated as the mode (rate) spinner.
     */
    private final int TYPE_RANGE = 0;

    public final int selectorKind;
    public final WaveformFragment owner;

    /**
     *
     * @param parent Owner fragment containing spinner.
     * @param type Which setting the spinner controls.
     */
    public SpinnerSelectListener(WaveformFragment parent, int type) {
        selectorKind = type;
        owner = parent;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (selectorKind) {
            case TYPE_RANGE:
                // The spinner position itself is stored as the setting value, so the item order in
                // each spinner must match the values the setting expects.
                DeviceManager.applySettings(position, -1);
                owner.viewModel.settings.rate = position;
                break;
            default:
                // The range is applied to the fragment before it is stored in the controller
                // settings.
                owner.setWaveRate(position);
                owner.viewModel.settings.range = position;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
