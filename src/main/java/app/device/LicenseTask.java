/*
 * Background thread for license work, dispatching on mode and casting target to a different type
 * in each branch. Mode 0 takes a CalibrationTask whose target is a LicensedActivity. When the
 * network is up, it activates the license, fetches the latest version and compares it with the
 * installed one, then shows an update dialog or collects a status message. Mode 1 takes an
 * ActivityResultHandler and activates the license again to report whether support days grew. Any
 * other mode validates the license for a SplashActivity, records install data, and then either
 * launches the main activity or shows an error.
 */
package app.device;

import android.util.Log;

import app.ui.AlertHelper;
import app.math.AboutController;
import app.splash.LicenseException;
import app.splash.LicenseManager;
import dialogs.LatestVersion;
import app.util.AppUtils;

import com.pelsavik.android.tss.SplashActivity;
import com.mcmiller.sitesurvey.R;

import java.io.IOException;

public final class LicenseTask extends Thread {

    public final Object target;
    public final int mode;

    public LicenseTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {

        switch (mode) {

            case 0: {
                // Messages collect here and are shown at the end only when the CalibrationTask
                // flag is set; paths that return early show nothing from this builder.
                StringBuilder errorMsg = new StringBuilder();
                String msgOffline = "You are offline. Please connect to internet and try again.";
                String msgError = "Could not validate your license.";
                String msgVersionError = "Error. Could not parse response from server.\n";
                String msgVersionErrorInvalid = "Error. Received invalid version from server ";
                String msgVersionErrorTryAgain = "Please try again and contact ExampleCo if issue persists.";

                try {

                    if (((LicensedActivity) ((CalibrationTask)target).target).isNetworkAvailable()) {

                        // Activate license
                        LicenseManager license = LicenseManager.getInstance();
                        // deactivated is reset before activating, so after a failure it reflects
                        // only this attempt: a deactivated license exits the app, while any other
                        // failure just adds the error text.
                        license.deactivated = false;
                        boolean success = ((LicensedActivity) ((CalibrationTask)target).target).activateLicense(license);

                        if (!success) {
                            if (license.deactivated) {
                                LicensedActivity.kickOut(((LicensedActivity) ((CalibrationTask)target).target),
                                        "License check result: License has been deactivated\nExiting Application");
                                return;
                            }

                            errorMsg.append(msgError);
                        }
                        else {
                            LatestVersion result = license.checkLatestVersion();

                            if (result.found) {
                                String latestVersion = (String) result.availableVersion;

                                if (latestVersion != null && latestVersion.length() != 0) {
                                    // The result is read as follows: 999 means an invalid server
                                    // version, any positive value means an update (2 makes it
                                    // mandatory), and zero or below means no update.
                                    int compare = AboutController.compareVersions(latestVersion,
                                            AppUtils.getAppVersion(((LicensedActivity) ((CalibrationTask)target).target).activity));

                                    if (compare == 999) {
                                        errorMsg.append(msgVersionErrorInvalid + "(" + latestVersion + ").\n" +
                                                msgVersionErrorTryAgain);
                                    }
                                    else if (compare > 0) {
                                        // Without the flag, prompting depends on the stored
                                        // version. A version not seen before is saved under
                                        // pref1115 and clears bit 4 of the notice flags. An
                                        // already-seen version whose bit 4 is set returns with no
                                        // dialog.
                                        if (!((CalibrationTask)target).flag) {
                                            AboutController ctrl = ((LicensedActivity) ((CalibrationTask)target).target).licenseState;
                                            boolean newVersion = !latestVersion.equals(app.prefs.PrefStore.getString("pref1115"));

                                            if (newVersion) {
                                                // Remember the fetched version and clear bit 4 of the flags
                                                app.prefs.PrefStore.putString("pref1115", latestVersion);
                                                NoticeFlags.setFlags(ctrl.getFlags() & ~4);
                                            }

                                            // Already known version with bit 4 set: no prompt
                                            if (!newVersion && (ctrl.getFlags() & 4) != 0) {
                                                return;
                                            }
                                        }

                                        // The dialog is mandatory only for a compare result of 2,
                                        // and its prompt argument is the inverse of the flag.
                                        final boolean mandatory = (compare == 2);
                                        final boolean prompt = !((CalibrationTask)target).flag;
                                        LicensedActivity.showUpdateDialog(((LicensedActivity) ((CalibrationTask)target).target), mandatory, prompt);
                                        return;
                                    }
                                    else {
                                        // With no update, newestVersion is compared with the
                                        // latest version: a difference adds the new-version and
                                        // renew-support texts, while a match adds the no-updates
                                        // text.
                                        final String installed = ((String) result.newestVersion);
                                        if (!installed.equals(latestVersion)) {
                                            errorMsg.append(((LicensedActivity) ((CalibrationTask)target).target).getString(R.string.new_version_available));
                                            errorMsg.append("\n");
                                            errorMsg.append(((LicensedActivity) ((CalibrationTask)target).target).getString(R.string.please_renew_support));
                                        }
                                        else errorMsg.append("There are no updates available for this app.");
                                    }
                                }
                                else {
                                    errorMsg.append(msgVersionError);
                                    errorMsg.append(msgVersionErrorTryAgain);
                                }
                            }
                            else {
                                errorMsg.append("You are online, but connectivity to ExampleCo could not be established.");
                            }
                        }
                    }
                    else errorMsg.append(msgOffline);
                } catch (Exception ex) {
                    // Any exception appends a generic message after whatever text was already
                    // collected, then falls through to the shared display.
                    errorMsg.append("Error: Could not check for update.");
                }

                if (((CalibrationTask)target).flag) ((LicensedActivity) ((CalibrationTask)target).target).showActivationResult(errorMsg.toString());
                break;
            }

            case 1: {
                LicenseManager license = LicenseManager.getInstance();
                // Remaining days are read before activating. A larger count afterwards reports
                // success (for example, 30 before and 395 after), while an equal or smaller count
                // reports that support was not extended.
                int days = license.getDaysRemaining();
                StringBuilder errorMsg = new StringBuilder();
                String msgSuccess = "Support days successfully extended";
                String msgError = "Error occurred while fetching updated license info";

                license.deactivated = false;

                if (((ActivityResultHandler)target).host.activateLicense(license)) {
                    errorMsg.append(days < license.getDaysRemaining() ? msgSuccess : "Support days not extended");
                }
                else {
                    // A failed activation that marked the license deactivated exits through
                    // kickOut; any other failure reports the fetch error.
                    if (license.deactivated) {
                        LicensedActivity.kickOut(((ActivityResultHandler)target).host,
                                "License check result: License has been deactivated\nExiting Application");
                        return;
                    }
                    errorMsg.append(msgError);
                }

                ((ActivityResultHandler)target).host.showActivationResult(errorMsg.toString());
                break;
            }

            default: {
                final SplashActivity a = ((SplashActivity)target);
                // When retryPending is set, validation is skipped and the outcome already counts
                // as success.
                boolean success = a.retryPending;

                try {
                    if (a.license == null) a.license = LicenseManager.getInstance();
                    // Validation combines the activity's key fields with the device id from
                    // AlertHelper and the license's pcKey; keyText then takes the connection's
                    // message whatever the outcome.
                    if (!success) success = a.license.validateLicense(a.activationKey, AlertHelper.androidId, a.license.pcKey, a.productCode, a.activationCode, a.keyValue);
                    a.keyText = a.license.connection.message;

                    if (success) {
                        a.activated = true;

                        // While not finished, a success passes errorMessage to updateInstall. Once
                        // finished, the install id is fetched into errorMessage instead and stored
                        // under QlmInstallID when it is not blank.
                        if (!a.finished) a.license.updateInstall(a.errorMessage);
                        else {
                            a.errorMessage = a.license.getInstallId();

                            if (a.errorMessage != null && a.errorMessage.trim().length() > 0) {
                                a.prefs.edit().putString("QlmInstallID", a.errorMessage).apply();
                            }
                        }

                    }
                    else {
                        if (!a.finished) a.license.removeInstall(a.errorMessage);

                        // A failure clears the stored QlmLicense value only while activated is
                        // still false.
                        if (!a.activated) {
                            a.prefs.edit().putString("QlmLicense", "").apply();
                        }

                    }

                } catch (LicenseException ex) {
                    ((SplashActivity)target).keyText = "Invalid response from server";
                    Log.d(((SplashActivity)target).logTag, "ActivateLicense: " + ex.getMessage());
                    ex.printStackTrace();
                } catch (IOException ex) {
                    // On a connection error, the outcome counts as success only if the activity
                    // was not yet activated and the connection object reports success.
                    success = !((SplashActivity)target).activated && ((SplashActivity)target).license.connection.success;
                    ((SplashActivity)target).keyText = "Could not connect to server";
                    Log.d(((SplashActivity)target).logTag, "ActivateLicense: " + ex.getMessage());
                    ex.printStackTrace();
                }

                // The main activity is launched on the UI thread only when waitedOnce is already
                // set; otherwise this pass just sets waitedOnce.
                if (success) {
                    if (((SplashActivity)target).waitedOnce) {
                        a.runOnUiThread(a::launchMainActivity);
                    }
                    else ((SplashActivity)target).waitedOnce = true;
                }
                else {
                    // Status 256, 1024 and 64 replace keyText with specific texts; any other
                    // status keeps the message set earlier in this run.
                    int code = ((SplashActivity)target).license.status;

                    if (code == 256) {
                        ((SplashActivity)target).keyText = "The license '" + ((SplashActivity)target).activationKey + "' has already been activated on a different device.";
                    }
                    else if (code == 1024) {
                        ((SplashActivity)target).keyText = "Allowed activations for this license has been reached.";
                    }
                    else if (code == 64) {
                        ((SplashActivity)target).keyText = "License Expired.";
                    }

                    ((SplashActivity)target).showError(((SplashActivity)target).keyText);
                }

            }

        }

    }
}
