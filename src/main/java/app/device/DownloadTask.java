/*
 * Downloads an APK through the system DownloadManager and then opens the package installer for it.
 * doInBackground builds the file name from the version, deletes any old copy, enqueues the request
 * and polls the download row every 500 ms. Running progress goes to the UI thread through
 * ProgressUpdater. A failure dismisses the progress dialog and shows an error message. Success
 * sets 100 percent, dismisses the dialog and launches the installer with a FileProvider URI. The
 * loop ends on failure, on success, or when the row disappears.
 */
package app.device;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import app.ui.AlertHelper;
import app.progress.ProgressUpdater;
import app.util.AppUtils;

public final class DownloadTask extends ProgressTask {

    public final LicensedActivity activity;
    public String url, version;
    /**
     * Id returned by enqueue; every poll filters its query by it.
     */
    public long downloadId;

    public DownloadTask(LicensedActivity activity, Context ctx, String url, String version) {
        super(ctx, null);
        this.activity = activity;

        this.url = url;
        this.version = version;
    }

    @Override
    public final Void doInBackground(Void... params) {

        Log.d("y", "DownloadAppProgress start");
        boolean cancelled = false;

        // The name is apkPrefix, plus an underscore and the version when one is given (version 2.1
        // gives apkPrefix_2.1). buildPath then combines it with the download directory and the
        // .apk suffix.
        String path = AppUtils.apkPrefix + (version != null ? "_" + version : "");
        path = AppUtils.buildPath(AppUtils.downloadDir, path, ".apk");
        File file = new File(path);

        // Any existing file is deleted first, because DownloadManager does not overwrite an
        // existing destination and reports ERROR_FILE_ALREADY_EXISTS instead.
        if (file.exists()) file.delete();

        // Make the download request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(file))
                .setTitle(activity.appName + "-" + version + ".apk")
                .setDescription("Downloading")
                .setAllowedOverMetered(true).setAllowedOverRoaming(true);

        DownloadManager manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; the system service performs the download while this thread
        // polls it.
        downloadId = manager.enqueue(request);

        while (!cancelled) {

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = manager.query(query);

            // An empty cursor means no row exists for this id any more, which ends the loop.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                switch (status) {

                    case DownloadManager.STATUS_FAILED: {
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        String msg;

                        // Each failure reason maps to a fixed text; both HTTP reasons share one
                        // text, and any unlisted reason gives the unknown text.
                        switch (reason) {
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND: { msg = "ERROR: Could Not Access Storage Device"; break; }
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: { msg = "ERROR: File Already Exists"; break; }
                            case DownloadManager.ERROR_FILE_ERROR: { msg = "ERROR: File Error"; break; }
                            case DownloadManager.ERROR_HTTP_DATA_ERROR: { msg = "ERROR: HTTP Error"; break; }
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE: { msg = "ERROR: Insufficient Space"; break; }
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: { msg = "ERROR: Too Many Redirects"; break; }
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: { msg = "ERROR: HTTP Error"; break; }
                            default: { msg = "ERROR: Unknown"; }
                        }

                        // Dismissing the dialog and showing the alert both touch views, so they
                        // run on the UI thread.
                        activity.uiActivity.runOnUiThread(() -> { progressDialog.dismiss(); AlertHelper.showMessage(activity, activity.uiActivity, msg); });
                        cancelled = true;
                        break;
                    }

                    // Paused and pending downloads change nothing, and the loop keeps polling.
                    case DownloadManager.STATUS_PAUSED: {
                        break;
                    }

                    case DownloadManager.STATUS_PENDING: {
                        break;
                    }

                    case DownloadManager.STATUS_RUNNING: {
                        long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // No progress is sent while the total size is zero or less. For example,
                        // 3,000,000 of 12,000,000 bytes gives 25.
                        if (totalBytes > 0) {
                            long soFarBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Multiplying by 100 before dividing keeps a whole percent; dividing
                            // first would give 0 until the download completed.
                            int progress = (int) ((soFarBytes * 100) / totalBytes);
                            activity.uiActivity.runOnUiThread(new ProgressUpdater(this, progress, 2));
                        }

                        break;
                    }

                    case DownloadManager.STATUS_SUCCESSFUL: {
                        activity.uiActivity.runOnUiThread(new ProgressUpdater(this, 100, 2));
                        activity.uiActivity.runOnUiThread(progressDialog::dismiss);

                        // Launch the package installer for the downloaded APK
                        Context context = activity.activity;
                        Log.d("f", "InstallPackage file=" + file.getAbsolutePath());
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The file is shared through the packageName.provider authority, and
                            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read that URI;
                            // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an
                            // activity task.
                            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file),
                                    "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            // Installer launch failures are only logged; the loop still ends,
                            // because cancelled is set next.
                            Log.d("f", "ERROR " + e.getMessage());
                        }

                        cancelled = true;
                        break;
                    }

                }

            } else {
                // No row: the download was cancelled or removed from its notification.
                cancelled = true;
            }
            cursor.close();
            // Polls the download state twice a second.
            try { Thread.sleep(500); } catch (InterruptedException e) { }
        }

        return null;
    }

}
