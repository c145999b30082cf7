package app.splash;

import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.emoji2.text.l_2;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.pelsavik.android.tss.SplashActivity;

import java.util.Scanner;

import app.ui.AlertHelper;

import app.color.ColorAttrs;

/**
 * A runnable step of the SplashActivity startup sequence, chosen by its step index.
 */
public final class SplashStep implements Runnable {

    /**
     * Selects the branch in run(): 0 runs the startup checks, 1 shows the retry button, and any
     * other value runs the wait-then-launch logic.
     */
    public final int step;
    public final SplashActivity activity;

    public SplashStep(SplashActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (step) {
            case 0:
                // This runs first so the callback is set before checkLicense() can run later in
                // this step.
                activity.licenseChecker.onGranted = activity::checkLicense;

                activity.prefs = activity.getSharedPreferences(SplashActivity.appPackage, 0);

                // Remove old license data once.
                if (!activity.prefs.getBoolean("OldLicenseDataCleared", false)) {
                    l_2.e("pref1000", "");
                    l_2.i("pref1000");

                    l_2.e("pref1001", "");
                    l_2.i("pref1001");

                    l_2.e("pref1003", "");
                    l_2.i("pref1003");

                    l_2.e("pref1002", "");
                    l_2.i("pref1002");

                    l_2.e("pref1007", "");
                    l_2.i("pref1007");

                    l_2.e("pref1005", "");
                    l_2.i("pref1005");

                    l_2.e("pref1004", "");
                    l_2.i("pref1004");

                    l_2.e("pref1006", "");
                    l_2.i("pref1006");

                    l_2.e("pref1008", "");
                    l_2.i("pref1008");

                    l_2.e("pref1009", "");
                    l_2.i("pref1009");

                    l_2.e("pref1102", "");
                    l_2.i("pref1102");

                    l_2.e("pref1103", "");
                    l_2.i("pref1103");

                    l_2.e("pref1105", "");
                    l_2.i("pref1105");

                    l_2.e("pref1101", "");
                    l_2.i("pref1101");

                    l_2.e("pref1104", "");
                    l_2.i("pref1104");

                    l_2.e("pref1106", "");
                    l_2.i("pref1106");

                    l_2.e("pref1107", "");
                    l_2.i("pref1107");

                    l_2.e("pref1108", "");
                    l_2.i("pref1108");

                    l_2.e("pref1109", "");
                    l_2.i("pref1109");

                    l_2.e("pref1110", "");
                    l_2.i("pref1110");

                    // The flag is saved only after every key is handled, so if the process dies
                    // partway, the whole block runs again on the next launch.
                    activity.prefs.edit().putBoolean("OldLicenseDataCleared", true).apply();
                }

                boolean kicked = activity.prefs.getBoolean("Kicked", false);
                if (!kicked) {
                    // Ensure splash shows for one second. This counts down the first second.
                    activity.handler.postDelayed(new SplashStep(activity, 2), 1000);
                } else {
                    // A kicked run skips the one-second countdown, so the next default-step call
                    // launches the main activity straight away.
                    activity.waitedOnce = true;
                }

                String code = ColorAttrs.getCode(activity.activity);

                // Keep the major and the minor number of the version, e.g. "1.10" gives "1" and "10".
                String[] versionParts = code.split("\\.");
                activity.activationCode = versionParts[0];
                activity.keyValue = versionParts.length > 1 ? versionParts[1] : "0";

                String androidId = Settings.Secure.getString(
                        activity.activity.getContentResolver(), "android_id");
                if (androidId == null) {
                    // Some devices return no value for this ID
                    androidId = "00000000";
                }

                AlertHelper.androidId = androidId;

                activity.errorMessage = activity.prefs.getString("QlmInstallID", "");
                // A missing, empty or whitespace-only install ID counts as finished.
                activity.finished = (activity.errorMessage == null || activity.errorMessage.trim().isEmpty());
                MyApplication application = LicenseManager.app;
                activity.retryPending = activity.productCode != null
                        && activity.productCode.equals("6");

                String resource;

                // Product code "6" reads the bundled license asset instead of the stored one.
                if (activity.retryPending) {
                    resource = "";

                    Scanner scanner = null;

                    try {
                        scanner = new Scanner(activity.getAssets().open("free_license.xml"));

                        // Each line is trimmed and joined with no separator, so line breaks and
                        // indentation are dropped. hasNext() stops before trailing blank lines.
                        while (scanner.hasNext()) {
                            resource += scanner.nextLine().trim();
                        }
                    } catch (Exception e) {
                        // Keep whatever was read so far
                    } finally {
                        if (scanner != null) {
                            scanner.close();
                        }
                    }
                } else {
                    resource = activity.prefs.getString("QlmLicense", "");
                }

                try {
                    // Check the license signature, then load it for the device id.
                    String deviceId = AlertHelper.androidId;
                    LicenseManager manager = LicenseManager.getInstance();
                    // If validation or loading throws, license is never assigned, and the null
                    // check below shows "No License Found".
                    if (manager.verifySignature(resource)) {
                        manager.processActivation(resource, deviceId);
                    } else {
                        // A bad signature still assigns the manager, so the flow below continues
                        // with status 8.
                        manager.status = 8;
                        manager.connection.message = "Failed to validate the signature of the license file.";
                    }
                    activity.license = manager;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (activity.license != null) {
                    activity.activationKey = activity.license.activationKey;
                    if (!kicked) {
                        activity.checkLicense();
                    } else {
                        // A blank key is treated the same as having no license.
                        if (activity.activationKey == null || activity.activationKey.trim().isEmpty()) {
                            activity.showError("No License Found");
                        } else {
                            activity.showError("Reactivate license?");
                        }
                    }
                } else {
                    activity.showError("No License Found");
                }
                break;
            case 1:
                activity.retryButton.setVisibility(View.VISIBLE);
                break;
            default:
                // The first call marks the wait as done; a later one launches the main activity.
                if (activity.waitedOnce) {
                    activity.launchMainActivity();
                } else {
                    activity.waitedOnce = true;
                    activity.progressBar.setVisibility(View.VISIBLE);
                    Toast.makeText(activity.activity, "Connecting to server...", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
