/*
 * An item-selected listener shared by three settings spinners, with mode picking what the chosen
 * position means. Mode 0 stores it as the proximity fence and mode 1 as the next-prompt choice,
 * each both in preferences and on the view model. Any other mode sets the current survey's AC
 * rate, writes it to the database while the survey is open and passes it to DeviceManager.
 */
package app.settings;

import android.view.View;

import app.survey.SurveyViewModel;

public final class SpinnerSelectionListener implements android.widget.AdapterView.OnItemSelectedListener {

    public final int mode;
    public final SettingsFragment owner;

    @Override
    public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id)
    {
        SurveyViewModel model;
        switch (mode) {
            case 0:
                model = owner.survey;
                app.prefs.PrefStore.putInt("pref50217", position);
                model.proximityFence = position;
                return;
            case 1:
                model = owner.survey;
                // Positions 2 and -1 are swapped before storing.
                if (position == 2) {
                    position = -1;
                }
                else if (position == -1) {
                    // So selecting position 2 stores -1, and the preference and the model always
                    // receive the same value.
                    position = 2;
                }
                app.prefs.PrefStore.putInt("pref50219", position);
                model.nextPromptChoice = position;
                return;
            default:
                break;
        }
        model = owner.survey;
        app.data.Survey survey = model.survey;
        // With no current survey the AC-rate selection is dropped, and the device is not updated.
        if (survey != null) {
            survey.acRate = position;
            if (model.surveyOpen) {
                app.database.SurveyDatabase.updateSurveyField(survey, "ACRate");
            }
            app.device.DeviceManager.applySettings(-1, position);
        }
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> parent)
    {
    }

    public SpinnerSelectionListener(SettingsFragment settingsFragment, int i)
    {
        mode = i;
        owner = settingsFragment;
    }
}
