package app.device;

import android.content.Context;
import android.util.Log;

import com.pelsavik.android.mcmlibs.ManageSpaceActivity;
import com.mcmiller.sitesurvey.R;

import app.compat.CompatActivity;

public final class DeactivateTask extends ProgressTask {

    public final CompatActivity owner;
    public final int mode;

    public DeactivateTask(LicensedActivity owner, Context ctx) {
        this.mode = 0;
        this.owner = owner;

        super(ctx, null);

        owner.sessionFlag = false;
    }

    public DeactivateTask(ManageSpaceActivity owner, Context ctx) {
        this.mode = 1;
        this.owner = owner;

        super(ctx, null);
    }

    public final Void process(Void... params) {

        switch (mode) {

            case 0: {
                String exitMsg;
                String errorMsg = "\n\nPlease try again and contact ExampleCo if issues persists";
                Log.d("y", "DeactivateLicenseProgress start...");

                // Start deactivation task in background
                boolean[] result = new boolean[] { false };
                new SupportCheckTask(this, result, 1).start();

                // Wait for the session flag (or do a timeout)
                int count = 0;

                while (!((LicensedActivity)owner).sessionFlag) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}

                    if (count++ >= 150) break;
                }

                if (((LicensedActivity)owner).sessionFlag && result[0]) {
                    exitMsg = ((LicensedActivity)owner).getString(R.string.unregister_success) + "\n\n" +
                            ((LicensedActivity)owner).getString(R.string.app_will_exit_now);

                    LicensedActivity.exitWithMessage(((LicensedActivity)owner), exitMsg);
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

                ((ManageSpaceActivity)owner).handler.post(new androidx.activity.d(this, 13));
            }

        }

        return null;
    }

    @Override
    public final Object doInBackground(Object[] objects) { return process((Void[])objects); }
}
