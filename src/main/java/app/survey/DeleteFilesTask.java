package app.survey;

import android.content.Context;
import android.util.Log;

import app.database.SurveyDatabase;
import app.device.ProgressTask;
import app.util.AppUtils;
import com.pelsavik.android.tss.TSSActivity;

import java.io.File;

/**
 * DeleteFilesTask removes the local copies of survey data from the device's storage.
 */
public final class DeleteFilesTask extends ProgressTask {
    public final String[] surveyNames;

    @Override
    public final Void doInBackground(final Void... array) {
        boolean succeeded = false;
        try {
            boolean allDeleted = true;
            for (final String child : this.surveyNames) {
                String extension, folder = "MCMTestSiteSvy";
                // A .svyx survey also has database rows, which are removed first; otherwise only
                // the .csv file is deleted.
                if (new File(AppUtils.buildPath("MCMTestSiteSvy", child, ".svyx")).exists()) {
                    allDeleted &= SurveyDatabase.deleteSurveyByName(child) > 0;
                    extension = ".svyx";
                } else {
                    extension = ".csv";
                    folder = "vmlite";
                }
                try {
                    // Any single failure clears allDeleted, but the loop goes on so every name is still
                    // attempted.
                    allDeleted &= new File(AppUtils.buildPath(folder, child, extension)).delete();
                } catch (Exception ex) {
                    allDeleted = false;
                }
            }
            succeeded = allDeleted;
        } catch (Exception ex2) {
            Log.d("AsyncTest", "Exception: " + ex2.getMessage());
        }
        // An exception outside the per-file try leaves succeeded false, so an error is reported.
        TSSActivity.showStatus(succeeded ? "Files successfully deleted" : "Error occurred while deleting files", true);
        return null;
    }

    public DeleteFilesTask(final Context context, final String[] surveyNames) {
        super(context, "Deleting Files");
        this.surveyNames = surveyNames;
    }
}
