/*
 * Closes the activity's open survey on a background thread and hands the outcome to a
 * ToastOrCloseTask run on the UI thread.
 */
package app.survey;

import android.content.Context;
import android.util.Log;

import app.device.ProgressTask;
import com.pelsavik.android.tss.TSSActivity;

/**
 * CloseSurveyTask closes the open survey in the background.
 */
public final class CloseSurveyTask extends ProgressTask {
    public static final int ZERO = 0;

    public final TSSActivity activity;
    public final String surveyName;

    @Override
    public final Void doInBackground(final Void... array) {
        try {
            final boolean closeSurvey = this.activity.viewModel.closeSurvey();
            this.activity.runOnUiThread(new ToastOrCloseTask(this, closeSurvey, 1));
        } catch (Exception ex) {
            Log.d("AsyncTest", "Exception: " + ex.getMessage());
            // An exception still posts a ToastOrCloseTask, with false as the result, so the UI
            // gets an answer on every path.
            this.activity.runOnUiThread(new ToastOrCloseTask(this, false, 1));
        }
        return null;
    }

    public CloseSurveyTask(final TSSActivity activity, final Context context, final String surveyName) {
        super(context, "Closing " + surveyName);
        this.activity = activity;
        this.surveyName = surveyName;
    }
}
