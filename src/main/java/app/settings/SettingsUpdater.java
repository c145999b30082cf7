/*
 * Runnable that copies one settings control's state into the survey view model, with mode choosing
 * the control. Modes 0, 1, 3, 5, 6 and the default store the value as a preference and on the view
 * model. Modes 2 and 4 set it on the loaded Survey and write that field through SurveyDatabase
 * only while a survey is open; mode 7 sets it on the Survey alone. Modes 1, 4 and 7 also show or
 * hide the dependent views and scroll to them when turned on.
 */
package app.settings;

import android.view.View;

import app.data.Survey;
import app.database.SurveyDatabase;
import app.survey.SurveyViewModel;
import com.pelsavik.android.tss.TSSActivity;

public final class SettingsUpdater implements Runnable {

    public final SettingsFragment owner;
    public final int mode;

    public SettingsUpdater(SettingsFragment host, int updateMode) {
        mode = updateMode;
        owner = host;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Except for mode 7, these cases dereference owner.survey without a null check, so
                // the fragment's view model must be set before the runnable runs.
                SurveyViewModel surveyViewModel = owner.survey;
                boolean unitsEnabled = owner.metricToggle.getState();
                app.prefs.PrefStore.putBoolean("pref50218", unitsEnabled);
                surveyViewModel.metricUnits = unitsEnabled;
                break;
            }
            case 1: {
                // The label and spinner are visible only while enabled, and the scroll to them
                // starts only when the box is turned on.
                boolean proximityRequired = owner.proximityCheck.isOn();
                SurveyViewModel surveyViewModel = owner.survey;
                app.prefs.PrefStore.putBoolean("pref50216", proximityRequired);
                surveyViewModel.checkProximity = proximityRequired;
                // Label and spinner are toggled together, so they are always both shown or both
                // gone.
                owner.proximityLabel.setVisibility(
                        (proximityRequired) ? View.VISIBLE : View.GONE);
                owner.proximitySpinner.setVisibility(
                        (proximityRequired) ? View.VISIBLE : View.GONE);
                if (proximityRequired) {
                    SettingsFragment.scrollToView(owner, owner.proximitySpinner);
                }
                break;
            }
            case 2: {
                SurveyViewModel surveyViewModel = owner.survey;
                // This setting lives on the survey itself and is not stored as a preference.
                boolean editAsDisplayed = owner.editAsDisplayedCheck.isOn();
                Survey survey = surveyViewModel.survey;
                // With no survey loaded the checkbox value is not stored anywhere; with a closed
                // survey it is set only on the in-memory object.
                if (survey != null) {
                    survey.editAsDisplayed = editAsDisplayed;
                    if (surveyViewModel.surveyOpen) {
                        // Only the named field is written, not the whole survey.
                        SurveyDatabase.updateSurveyField(survey, "EditAsDisplayed");
                    }
                }
                break;
            }
            case 3: {
                SurveyViewModel surveyViewModel = owner.survey;
                boolean enableAsFound = owner.enableAsFoundCheck.isOn();
                app.prefs.PrefStore.putBoolean("pref50220", enableAsFound);
                surveyViewModel.enableAsFound = enableAsFound;
                break;
            }
            case 4: {
                // The layout's visibility follows the checkbox even when no survey is loaded and
                // the value itself is dropped.
                boolean interruptionEnabled = owner.currentInterruptionCheck.isOn();
                SurveyViewModel surveyViewModel = owner.survey;
                Survey survey = surveyViewModel.survey;
                if (survey != null) {
                    survey.interruption = interruptionEnabled;
                    if (surveyViewModel.surveyOpen) {
                        SurveyDatabase.updateSurveyField(survey, "Interruption");
                    }
                }
                owner.interruptionLayout.setVisibility(
                        (interruptionEnabled) ? View.VISIBLE : View.GONE);
                if (interruptionEnabled) {
                    SettingsFragment.scrollToView(owner, owner.interruptionLayout);
                }
                break;
            }
            case 5: {
                SurveyViewModel surveyViewModel = owner.survey;
                boolean autoSelectEnabled = owner.incompleteSitesCheck.isOn();
                app.prefs.PrefStore.putBoolean("pref50213", autoSelectEnabled);
                surveyViewModel.incompleteSitesOnly = autoSelectEnabled;
                // For an open survey the site list is refreshed at once so the new filter shows;
                // otherwise only the preference and flag change.
                if (surveyViewModel.surveyOpen) {
                    TSSActivity.refreshSiteList();
                }
                break;
            }
            case 6: {
                SurveyViewModel surveyViewModel = owner.survey;
                boolean nearestSiteEnabled = owner.nearestSiteCheck.isOn();
                app.prefs.PrefStore.putBoolean("pref50214", nearestSiteEnabled);
                surveyViewModel.selectNearestSite = nearestSiteEnabled;
                break;
            }
            case 7: {
                boolean gpsSyncEnabled = owner.gpsSyncCheck.isOn();
                owner.gpsSyncLayout.setVisibility(
                        (gpsSyncEnabled) ? View.VISIBLE : View.GONE
                );
                // The layout is shown and scrolled to before the value is stored, and this happens
                // even when no survey is loaded.
                if (gpsSyncEnabled) {
                    SettingsFragment.scrollToView(owner, owner.gpsSyncLayout);
                }
                // actually update setting
                SurveyViewModel surveyViewModel = owner.survey;
                // The checkbox is read again here. The value is kept only on the survey object,
                // with no database write, and dropped with no survey loaded.
                if (surveyViewModel != null && surveyViewModel.survey != null) {
                    gpsSyncEnabled = owner.gpsSyncCheck.isOn();
                    surveyViewModel.survey.useGpsSync = gpsSyncEnabled;
                }
                break;
            }
            // Every mode above 7, not just 8, is handled here.
            default: {
                SurveyViewModel surveyViewModel = owner.survey;
                boolean autoStartEnabled = owner.autoHideCheck.isOn();
                app.prefs.PrefStore.putBoolean("pref50215", autoStartEnabled);
                surveyViewModel.autoHideTable = autoStartEnabled;
                break;
            }
        }
    }

}
