/*
 * ProgressTask whose background work depends on which constructor built it. For a LicensedActivity
 * it clears the activity's sessionFlag and starts a SupportCheckTask that releases the license and
 * sets the flag again. It then polls that flag for about 15 seconds and either exits the app or
 * shows an error. For a ManageSpaceActivity it waits two seconds, then replaces the Clear data
 * button with the completion text and the finish button, on the handler's thread.
 */
package app.device;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.pelsavik.android.mcmlibs.ManageSpaceActivity;
import com.mcmiller.sitesurvey.R;

import androidx.appcompat.app.AppCompatActivity;

public final class DeactivateTask extends ProgressTask {

    public final AppCompatActivity owner;
    public final int mode;

    public DeactivateTask(LicensedActivity owner, Context ctx) {
        super(ctx, null);
        this.mode = 0;
        this.owner = owner;

        // Cleared here so that the wait loop in process ends only once the release thread sets the
        // flag again.
        owner.sessionFlag = false;
    }

    public DeactivateTask(ManageSpaceActivity owner, Context ctx) {
        super(ctx, null);
        this.mode = 1;
        this.owner = owner;
    }

    public final Void process(Void... params) {

        switch (mode) {

            case 0: {
                String exitMsg;
                String errorMsg = "\n\nPlease try again and contact ExampleCo if issues persists";
                Log.d("y", "DeactivateLicenseProgress start...");

                // Start deactivation task in background
                boolean[] result = new boolean[] { false };
                // The one-element array lets the release thread hand back its boolean result; the
                // result counts only together with sessionFlag.
                new SupportCheckTask(this, result, 1).start();

                // Wait for the session flag (or do a timeout)
                int count = 0;

                while (!((LicensedActivity)owner).sessionFlag) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}

                    // Polls every 100 ms and gives up after 151 checks, about 15 seconds; a
                    // timeout is treated as a failure.
                    if (count++ >= 150) break;
                }

                // Success needs both the flag and the result: it calls kickOut with the unregister
                // and exit texts, while anything else shows the error text with the retry hint
                // appended.
                if (((LicensedActivity)owner).sessionFlag && result[0]) {
                    exitMsg = ((LicensedActivity)owner).getString(R.string.unregister_success) + "\n\n" +
                            ((LicensedActivity)owner).getString(R.string.app_will_exit_now);

                    LicensedActivity.kickOut(((LicensedActivity)owner), exitMsg);
                }
                else {
                    exitMsg = ((LicensedActivity)owner).getString(R.string.error_occurred_unregister) + errorMsg;
                    ((LicensedActivity)owner).showActivationResult(exitMsg);
                }

                break;
            }

            default: {
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {}

                final ManageSpaceActivity screen = (ManageSpaceActivity)owner;
                // Completion UI: show the done text and the finish button in place of Clear data.
                screen.handler.post(() -> {
                    screen.completeText.setVisibility(View.VISIBLE);
                    screen.finishButton.setVisibility(View.VISIBLE);
                    screen.clearDataButton.setVisibility(View.INVISIBLE);
                });
            }

        }

        return null;
    }

    /**
     * Forwards to process, which always returns null.
     */
    @Override
    public final Void doInBackground(Void... objects) { return process(objects); }
}
