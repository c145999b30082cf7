/*
 * A Runnable posted to the UI thread that moves the task's progress dialog to a fixed percentage,
 * and does nothing when the task has no dialog.
 */
package app.progress;

import app.device.ProgressTask;

/**
 * Posted to the UI thread to move a task's progress dialog to the given percentage.
 */
public class ProgressUpdater implements Runnable {
    public final ProgressTask task;
    public final int progress;
    public final int kind;

    public ProgressUpdater(ProgressTask task, int progress, int kind) {
        this.task = task;
        this.progress = progress;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (task.progressDialog != null) task.progressDialog.setProgress(progress);
    }
}
