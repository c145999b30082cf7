/*
 * Thread that runs one of two license jobs, chosen by mode. Mode 0 takes a MainTask and a
 * StringBuilder. If online, it activates the license and, depending on the remaining support days,
 * shows a notice, a renewal confirmation or the renew-support screen; otherwise it reports the
 * collected error text. Any other mode takes a DeactivateTask and a one-element boolean array. It
 * releases the license, stores the result, and then sets the owner's sessionFlag, which the
 * DeactivateTask is polling.
 */
package app.device;

import app.splash.LicenseManager;
import app.math.AboutController;
import app.ui.AlertHelper;
import app.math.CommonLabels;

import com.mcmiller.sitesurvey.R;

public final class SupportCheckTask extends Thread {
    /**
     * Both fields are typed Object and cast per mode, so callers must pass the pair that mode
     * expects.
     */
    public final Object host, result;
    public final int mode;

    public SupportCheckTask(Object host, Object result, int mode) {
        this.mode = mode;
        this.host = host;
        this.result = result;
    }

    @Override
    public final void run() {

        switch (mode) {

            case 0: {
                StringBuilder errorMsg = (StringBuilder) result;
                String msgOffline = "You are offline. Please connect to internet and try again.";
                String msgError = "Could not validate your license.";

                if (((MainTask)host).host.isNetworkAvailable()) {

                    LicenseManager mgr = LicenseManager.getInstance();
                    if (((MainTask)host).host.activateLicense(mgr)) {

                        int days = mgr.getDaysRemaining();

                        // Days decide the reply. Over 365 (for example, 400) shows only a
                        // no-action-needed notice. From 180 to 365 it asks for renewal with OK and
                        // Cancel. Under 180 it opens the renew-support screen. Each of these
                        // returns without the final activation-result message.
                        if (days > 365) {
                            final AboutController ctrl = ((MainTask)host).host.licenseState;
                            String msg = ctrl.activity.getString(R.string.app_has_support) + " " + days + " " + ctrl.activity.getString(R.string.days);
                            msg += ("\n" + ctrl.activity.getString(R.string.no_action_needed));
                            AlertHelper.showMessage(ctrl.activity, ctrl.activity, msg);
                            return;
                        }
                        else if (days >= 180) {
                            errorMsg.append(((MainTask)host).host.getString(R.string.support_days_left)).append(" ").append(days).append("\n");

                            LicensedActivity owner = ((MainTask)host).host;
                            String question = errorMsg.toString()
                                    + "Select OK to go to exampleco.example to renew support."
                                    + owner.getResources().getString(R.string.select_cancel_renew_later);
                            // pendingAction is set to 6 before the confirmation appears, so the
                            // value is in place before the user can answer.
                            LicensedActivity.pendingAction = 6;
                            AlertHelper.showConfirm(owner.activity, owner.uiActivity, question,
                                    CommonLabels.okLabel, CommonLabels.cancelLabel);
                            return;
                        }

                        ((MainTask)host).host.showRenewSupport();
                        return;
                    }
                    else {
                        // A failed activation that marked the license deactivated exits the app;
                        // any other failure adds the validation error text.
                        if (mgr.deactivated) {
                            LicensedActivity.kickOut(((MainTask)host).host,
                                    "License check result: License has been deactivated\nExiting Application");
                            return;
                        }
                        errorMsg.append(msgError);
                    }

                }
                else errorMsg.append(msgOffline);

                ((MainTask)host).host.showActivationResult(errorMsg.toString());
                break;
            }

            default: {
                // The result is reset to false first, so a release that throws leaves it false.
                LicenseManager manager = LicenseManager.getInstance();
                ((boolean[])result)[0] = false;

                // release runs inside the try so that an exception still reaches the line that
                // sets the owner's sessionFlag and ends the DeactivateTask wait; the result is
                // always written before the flag.
                try {
                    ((boolean[])result)[0] = manager.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                ((LicensedActivity) ((DeactivateTask)host).owner).sessionFlag = true;
                break;
            }

        }

    }

}
