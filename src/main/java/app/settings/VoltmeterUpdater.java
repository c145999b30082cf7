/*
 * Runnable with three modes acting on a voltmeter fragment. Mode 0 copies shuntProfile into the
 * screen's controls (unit label, both spinners, both checks and the three number fields), doing
 * nothing without a profile and ignoring any failure. Mode 1 copies the milli check state back
 * into the profile, and any other mode copies the calculated check state.
 */
package app.settings;

import com.pelsavik.android.tss.fragments.VoltmeterFragment;

import java.util.Objects;

public final class VoltmeterUpdater implements Runnable {
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                VoltmeterFragment rows = this.fragment;
                Objects.requireNonNull(rows);
                try {
                    rows.shuntUnitView.setText(rows.milliMode ? "mV" : "V");

                    if (rows.shuntProfile != null) {
                        rows.rangeSpinner.setSelection(rows.shuntProfile.voltageRange);
                        rows.styleSpinner.setSelection(rows.shuntProfile.style);

                        rows.milliCheck.setChecked(rows.shuntProfile.displayMillis);
                        rows.calculatedCheck.setChecked(rows.shuntProfile.calculated);
                        rows.shuntAmpsEdit.setText(rows.formatVolts(rows.shuntProfile.shuntAmps));
                        // Stored volts are shown scaled for milli mode, so 0.05 V appears as 50
                        // with the "mV" label.
                        rows.shuntMvEdit.setText(rows.formatVolts(rows.shuntProfile.shuntVolts * (rows.milliMode ? 1000.0 : 1.0)));
                        rows.multiplierEdit.setText(rows.formatVolts(rows.shuntProfile.shuntMultiplier));
                    }
                } catch (Exception ignored) {
                }
                return;
            case 1:
                VoltmeterFragment rows2 = this.fragment;
                rows2.shuntProfile.displayMillis = rows2.milliCheck.isOn();
                return;
            default:
                VoltmeterFragment rows3 = this.fragment;
                rows3.shuntProfile.calculated = rows3.calculatedCheck.isOn();
                return;
        }
    }

    public final int mode;
    public final VoltmeterFragment fragment;

    public VoltmeterUpdater(VoltmeterFragment rows, int i) {
        this.mode = i;
        this.fragment = rows;
    }
}
