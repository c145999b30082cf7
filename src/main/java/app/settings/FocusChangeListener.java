/*
 * A focus listener shared by several settings fields, with kind picking which field it handles.
 * Kind 0 reads the four cycle timings, raises the on and off times to at least 200 and hands all
 * four to the survey view model. Kind 1 saves a changed leap-second count to preferences and to
 * GpsState. Any other kind clamps the pre-dom sample time to 200..20000 and applies it to the
 * current survey and the device. Input that fails to parse leaves every value as it was.
 */
package app.settings;

import android.view.View;

import app.survey.SurveyViewModel;
import app.gps.GpsState;

public final class FocusChangeListener implements View.OnFocusChangeListener {

    public final int kind;
    public final SettingsFragment owner;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // hasFocus is never checked, so the update runs both when a field gains focus and when it
        // loses it.
        switch (kind) {
            case 0:
                try {
                    // All four fields are parsed before anything changes, so one non-numeric entry
                    // skips the floors and the model update alike.
                    int onTime = Integer.parseInt(owner.onTimeEdit.getText().toString());
                    int offTime = Integer.parseInt(owner.offTimeEdit.getText().toString());
                    int onDelay = Integer.parseInt(owner.onDelayEdit.getText().toString());
                    int offDelay = Integer.parseInt(owner.offDelayEdit.getText().toString());
                    // Only the on and off times have a floor; the delays pass through unchecked.
                    // An on time of 150 is rewritten as 200 in both the field and the value sent.
                    if (onTime < 200) {
                        owner.onTimeEdit.setText(String.valueOf(200));
                        onTime = 200;
                    }
                    if (offTime < 200) {
                        owner.offTimeEdit.setText(String.valueOf(200));
                        offTime = 200;
                    }
                    SurveyViewModel model = owner.survey;
                    model.setCycleTimings(onTime, offTime, onDelay, offDelay);
                }
                catch (Exception e) {
                    // Ignore invalid input.
                }
                break;
            case 1:
                // Do an update only if the new value of leap seconds is different from
                // the previously saved value. We make no attempt to update the preference
                // if the input is invalid, such as non-numeric.
                try {
                    int newLeapSeconds = Integer.parseInt(owner.leapSecondsEdit.getText().toString());
                    if (newLeapSeconds != GpsState.storedLeapSeconds) {
                        app.prefs.PrefStore.putString("pref1202", Integer.toString(newLeapSeconds));
                        GpsState.storedLeapSeconds = newLeapSeconds;
                    }
                    // The loaded flag is set whether or not the value changed, but only when the
                    // entry parsed.
                    GpsState.leapSecondsLoaded = true;
                }
                catch (Exception e) {
                    // Ignore invalid input.
                }
                break;
            default :
                try {
                    int preDomTime = Integer.parseInt(owner.preDomSampleEdit.getText().toString());
                    // For example 50 becomes 200 and 25000 becomes 20000, each written back to the
                    // field so it shows the value in use.
                    if (preDomTime < 200) {
                        preDomTime = 200;
                        owner.preDomSampleEdit.setText(String.valueOf(200));
                    }
                    if (preDomTime > 20000) {
                        preDomTime = 20000;
                        owner.preDomSampleEdit.setText(String.valueOf(20000));
                    }
                    SurveyViewModel model = owner.survey;
                    app.data.Survey survey = model.survey;
                    // Without a current survey the clamped text stays in the field, but nothing is
                    // stored or sent.
                    if (survey != null) {
                        survey.predomSampleTime = preDomTime;
                        if (model.surveyOpen) {
                            app.database.SurveyDatabase.updateSurveyField(survey, "PredomSampleTime");
                        }
                        // The device interval follows the new time whether or not the survey is
                        // open.
                        app.device.DeviceManager.getInstance().settings.intervalMs = preDomTime;
                    }
                    break;
                }
                catch (Exception e) {
                    // Ignore invalid input.
                }
        }
    }

    public FocusChangeListener(SettingsFragment settingsFragment, int i)
    {
        kind = i;
        owner = settingsFragment;
    }
}
