/*
 * Focus-loss handler for a voltmeter screen's three linked shunt fields, with mode choosing the
 * field: 0 amps, 1 shunt voltage, anything else the multiplier. When the field loses focus its
 * text is parsed, fragment.shuntProfile is updated and the dependent field is rewritten, keeping
 * multiplier = amps / volts. A zero or unparsable entry puts back the profile's stored value
 * instead.
 */
package app.settings;

import android.view.View;

import com.pelsavik.android.tss.fragments.VoltmeterFragment;

import app.survey.SurveyViewModel;

import java.util.Objects;

public final class VoltmeterFocusListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean b) {
        switch (mode) {
            case 0:
                VoltmeterFragment rows = this.fragment;
                Objects.requireNonNull(rows);

                // Changing amps recalculates the multiplier from the shunt volts
                if (!b) {
                    try {
                        double shuntAmps = Double.parseDouble(String.valueOf(rows.shuntAmpsEdit.getText()));
                        double shuntVolts;
                        // Zero amps would give a zero multiplier, so the field is reset to the
                        // stored amps.
                        if (shuntAmps == 0)
                            rows.shuntAmpsEdit.setText(rows.formatVolts(rows.shuntProfile.shuntAmps));
                        else {
                            // Despite its name this holds the multiplier. Example: 50 amps over a
                            // stored 0.05 V gives 1000.
                            shuntVolts = shuntAmps / rows.shuntProfile.shuntVolts;
                            rows.shuntProfile.setShuntMultiplier(shuntVolts);
                            rows.shuntProfile.shuntAmps = shuntAmps;
                            rows.multiplierEdit.setText(rows.formatVolts(shuntVolts));
                        }
                    } catch (Exception ex) {
                        rows.shuntAmpsEdit.setText(rows.formatVolts(rows.shuntProfile.shuntAmps));
                    }
                }
                return;
            case 1:
                VoltmeterFragment rows2 = this.fragment;
                Objects.requireNonNull(rows2);

                // Gaining focus does nothing; only leaving the field commits it.
                if (b) {
                    return;
                }
                // In milli mode the field shows millivolts, so the stored volts are scaled by 1000
                // for the value put back on bad input.
                int modePower = rows2.milliMode ? 1000 : 1;
                double oldVolts = rows2.shuntProfile.shuntVolts * ((double) modePower);
                try {
                    double shuntVolts = Double.parseDouble(String.valueOf(rows2.shuntMvEdit.getText()));
                    if (shuntVolts == 0) {
                        rows2.shuntMvEdit.setText(rows2.formatVolts(oldVolts));
                        return;
                    }
                    if (rows2.milliMode) {
                        // The profile stores volts. Example: typing 100 in milli mode stores 0.1
                        // V, and 50 amps then gives a multiplier of 500.
                        shuntVolts /= 1000.0;
                    }
                    double multiplier = rows2.shuntProfile.shuntAmps / shuntVolts;
                    rows2.shuntProfile.setShuntMultiplier(multiplier);
                    rows2.shuntProfile.shuntVolts = shuntVolts;
                    rows2.multiplierEdit.setText(rows2.formatVolts(multiplier));
                } catch (Exception ex) {
                    rows2.shuntMvEdit.setText(rows2.formatVolts(oldVolts));
                }
                return;

            default:
                VoltmeterFragment rows3 = this.fragment;
                Objects.requireNonNull(rows3);

                // Changing the multiplier splits it into a fraction of amps and millivolts
                if (!b) {

                    try {
                        String multiplierStr = rows3.multiplierEdit.getText().toString();
                        // Comparing the formatted text first keeps a value that only looks changed
                        // through display rounding from being split again.
                        if (rows3.formatVolts(rows3.shuntProfile.shuntMultiplier).equals(multiplierStr))//only change if different from the current value
                            return;

                        double multiplier = Double.parseDouble(multiplierStr);
                        if (multiplier == rows3.shuntProfile.shuntMultiplier)
                            return;
                        else if (multiplier == 0)
                            rows3.multiplierEdit.setText(rows3.formatVolts(rows3.shuntProfile.shuntMultiplier));
                        else {
                            rows3.shuntProfile.setShuntMultiplier(multiplier);
                            // The multiplier is turned into whole amps and millivolts: element 0
                            // becomes shunt amps, element 1 is divided by 1000 to store volts.
                            int[] fractionParts = SurveyViewModel.toFraction(multiplier);
                            rows3.shuntProfile.shuntAmps = (double) fractionParts[0];
                            rows3.shuntAmpsEdit.setText(String.valueOf(fractionParts[0]));
                            rows3.shuntProfile.shuntVolts = fractionParts[1] / 1000.0;
                            // The voltage field shows the millivolt figure unchanged in milli mode
                            // and in volts otherwise.
                            rows3.shuntMvEdit.setText(rows3.formatVolts(fractionParts[1] / (rows3.milliMode ? 1.0 : 1000.0)));
                        }

                    } catch (Exception ex) {
                        rows3.multiplierEdit.setText(rows3.formatVolts(rows3.shuntProfile.shuntMultiplier));
                    }

                }
                return;
        }
    }


    public final int mode;
    public final VoltmeterFragment fragment;
    public VoltmeterFocusListener(VoltmeterFragment rows, int i) {
        this.mode = i;
        this.fragment = rows;
    }
}
