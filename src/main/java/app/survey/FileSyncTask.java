/*
 * Runs survey reconciliation in delete or recovery mode while holding the activity's lock, then
 * posts a status line built from the mode and the result.
 */
package app.survey;

import android.content.Context;
import android.util.Log;

import app.device.ProgressTask;
import com.pelsavik.android.tss.TSSActivity;

/**
 * FileSyncTask reconciles survey files with the database, either cleaning up the database or recovering missing
 * files.
 */
public final class FileSyncTask extends ProgressTask {
    public final boolean deleteMode;
    public final TSSActivity activity;
    public boolean succeeded = false;

    @Override
    public final Void doInBackground(final Void... array) {
        Log.d("FileSyncProgress", "doInBackground() start");
        synchronized (this.activity.lock) {
            try {
                this.succeeded = this.activity.viewModel.reconcileSurveys(this.deleteMode);
                TSSActivity.showStatus(this.getResultMessage(), true);
            } catch (Exception ex) {
                Log.d("AsyncTest", "Exception: " + ex.getMessage());
            }
            // busy is cleared and waiters on the lock are woken even after an exception, since
            // these lines sit outside the try.
            this.activity.busy = false;
            this.activity.lock.notifyAll();
        }
        return null;
    }

    public FileSyncTask(final TSSActivity activity, final Context context, final boolean deleteMode) {
        super(context, deleteMode ? "Deleting data from database" : "Recovering missing files");
        this.deleteMode = deleteMode;
        this.activity = activity;
        // busy is set as soon as the task is built and cleared in doInBackground.
        activity.busy = true;
    }

    public final String getResultMessage() {
        final StringBuilder sb = new StringBuilder();
        // For example, delete mode with a false result gives "Database clean-up failed".
        sb.append(this.deleteMode ? "Database clean-up" : "File recovery");
        sb.append(this.succeeded ? " succeeded" : " failed");
        return sb.toString();
    }
}
