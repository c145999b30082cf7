/*
 * Opens the named survey through the view model on a background thread, then rebuilds the site
 * list and reloads the settings page on the UI thread.
 */
package app.survey;

import android.content.Context;
import android.util.Log;

import app.device.DeviceManager;
import app.device.ProgressTask;
import com.pelsavik.android.tss.TSSActivity;

/**
 * OpenSurveyTask opens a survey in the background.
 */
public final class OpenSurveyTask extends ProgressTask {
    public final TSSActivity activity;
    public final String surveyName;
    public final boolean keepPictures;

    @Override
    public final Void doInBackground(final Void... array) {
        try {
            this.activity.viewModel.openSurvey(this.surveyName, this.keepPictures);
            this.activity.runOnUiThread(() -> {
                // A new adapter shows the opened survey's sites, and the settings page its values.
                this.activity.setupSiteList(true);
                TSSActivity.refreshSiteList();
                // The settings page is reloaded only once it has been initialized.
                if (this.activity.settingsFragment.initialized)
                    this.activity.settingsFragment.loadSurveyInfo();
            });
            // The menu is refreshed only while DeviceManager reports no reading in progress.
            if (!DeviceManager.isReading()) {
                this.activity.refreshMenu();
            }
        } catch (Exception ex) {
            // A failed open is only logged, and no UI update is posted.
            Log.d("AsyncTest", "Exception: " + ex.getMessage());
        }
        return null;
    }

    public OpenSurveyTask(final TSSActivity activity, final Context context, final String surveyName, final boolean keepPictures) {
        super(context, "Opening " + surveyName);
        this.activity = activity;
        this.surveyName = surveyName;
        this.keepPictures = keepPictures;
    }
}
