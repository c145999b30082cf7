/*
 * Spinner handler for a voltmeter screen, with mode choosing the spinner. Mode 0 stores the
 * selected position as the profile's voltage range and applies it to the device with -1 as the
 * second setting; any other mode stores it as the style and sets the device rate level to the code
 * deviceState gives for that position.
 */
package app.settings;

import android.view.View;
import android.widget.AdapterView;

import com.pelsavik.android.tss.fragments.VoltmeterFragment;

import app.device.DeviceManager;

public final class VoltmeterItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        switch (mode) {
            case 0:
                VoltmeterFragment rows = fragment;
                rows.shuntProfile.voltageRange = i;
                DeviceManager.applySettings(i, -1);
                return;
            default:
                VoltmeterFragment sg = fragment;
                sg.shuntProfile.style = i;
                DeviceManager.setRateLevel(sg.deviceState.getRateCode(i));
                return;
        }
    }

    public final int mode;
    public final VoltmeterFragment fragment;

    public VoltmeterItemSelectedListener(VoltmeterFragment rows, int i) {
        this.mode = i;
        this.fragment = rows;
    }
}
