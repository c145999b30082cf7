/*
 * Prepares the chosen surveys in the background and then offers their files through a share
 * chooser. doInBackground first re-saves a survey's .svyx file from the database when the database
 * copy is newer, updates the progress dialog after each name, and finally passes all names to
 * sendFiles. sendFiles looks up each name's .svyx file, falling back to a .csv file, turns the
 * found files into content URIs and starts a SEND_MULTIPLE chooser.
 */
package app.survey;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.database.SurveyDatabase;
import app.device.LicensedActivity;
import app.device.ProgressTask;
import app.util.AppUtils;
import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

import java.io.File;
import java.util.ArrayList;

/**
 * ExportFilesTask exports survey data files via Android share intents.
 */
public final class ExportFilesTask extends ProgressTask {
    public final TSSActivity activity;
    public final String[] surveyNames;
    /**
     * total is the name count and progress grows by 100 per name, so percent is the share done:
     * with 3 names percent goes 33, 66, 100.
     */
    public int total = 0;
    public int progress = 0;
    public int percent = 0;

    /**
     * Sends the surveys' files via an Android share intent.
     *
     * @param surveyNames names of the surveys whose files are sent
     * @return true if the intent was sent successfully
     */
    public final boolean sendFiles(final ArrayList surveyNames) {
        try {
            final Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
            intent.setType("text/plain");
            final StringBuilder sb = new StringBuilder();
            final ArrayList list = new ArrayList();
            for (final String s : (ArrayList<String>) surveyNames) {
                File file = new File(AppUtils.buildPath("MCMTestSiteSvy", s, ".svyx"));
                // A name with neither file is skipped and does not count towards the subject.
                if (!file.exists()) {
                    file = new File(AppUtils.buildPath("vmlite", s, ".csv"));
                    if (!file.exists()) {
                        continue;
                    }
                }
                // The URIs come from the FileProvider whose authority is the package name plus
                // .provider.
                list.add(FileProvider.getUriForFile(this.activity.activity, this.activity.activity.getPackageName() + ".provider", file));
                // The subject lists at most two names, and a third file adds an ellipsis once:
                // names A, B, C, D give "A, B, ...".
                if (list.size() == 1) {
                    sb.append(s);
                }
                if (list.size() == 2) {
                    sb.append(", ");
                    sb.append(s);
                }
                if (list.size() != 3) {
                    continue;
                }
                sb.append(", ...");
            }
            // With no file found, no chooser is started and false is returned.
            if (list.isEmpty()) {
                return false;
            }
            intent.putExtra("android.intent.extra.SUBJECT", sb.toString());
            intent.putExtra("android.intent.extra.TEXT", this.activity.activity.getResources().getString(R.string.sent_from_tss));
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", list);
            final LicensedActivity activity = this.activity.activity;
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.how_do_you_want_to_send_this_file)));
            return true;
        } catch (Exception ex) {
            Log.d(TSSActivity.logTag, "Exception in sendFiles(). " + ex.getMessage());
            return false;
        }
    }

    @Override
    public final Void doInBackground(final Void... array) {
        try {
            final ArrayList list = new ArrayList();
            final String[] names = this.surveyNames;
            total = names.length;
            for (final String name : names) {
                // Only .svyx surveys whose database modification time is later than the view
                // model's recorded time are rewritten; every name is passed on either way.
                if (new File(AppUtils.buildPath("MCMTestSiteSvy", name, ".svyx")).exists() && (this.activity.viewModel.getSurveyModifiedTime(name) < SurveyDatabase.getLastModified(name))) {
                    SurveyXmlCodec.saveSurvey(SurveyDatabase.loadSurveyByName(name));
                }
                list.add(name);
                progress += 100;
                percent = progress / total;
                this.activity.runOnUiThread(() -> this.progressDialog.setMessage(this.message + " " + this.percent + "%"));
            }
            this.sendFiles(list);
        } catch (Exception ex) {
            Log.d("AsyncTest", "Exception: " + ex.getMessage());
        }
        return null;
    }

    public ExportFilesTask(final TSSActivity activity, final Context context, final String[] surveyNames) {
        super(context, "Exporting Files");
        this.activity = activity;
        this.surveyNames = surveyNames;
    }
}
