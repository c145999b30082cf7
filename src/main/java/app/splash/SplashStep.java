/*
 * Runs one step of the splash startup sequence, chosen by the index given at construction, and is
 * posted to the activity's handler as a Runnable. Step 0 does the setup: it clears a fixed set of
 * stored keys once, starts a one-second timer unless the "Kicked" flag is set, and splits the
 * version code. It also reads the device ID and loads license text from an asset or from
 * preferences. It then verifies and activates that text through LicenseManager and either checks
 * the license or shows an error. Step 1 reveals the retry button, and any other index is a
 * two-call gate on waitedOnce that ends by launching the main activity. All steps share state only
 * through fields of the SplashActivity they hold.
 */
package app.splash;

import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import app.prefs.PrefStore;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.pelsavik.android.tss.SplashActivity;

import java.util.Scanner;

import app.ui.AlertHelper;

import app.color.ColorAttrs;

/**
 * A runnable step of the SplashActivity startup sequence, chosen by its step index.
 */
public final class SplashStep implements Runnable {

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
                // Registers checkLicense as the checker's grant callback, so a later grant re-runs
                // the same check that this step may call directly below.
                activity.licenseChecker.onGranted = activity::checkLicense;

                // Must run before any read of activity.prefs below; mode 0 is the private mode.
                activity.prefs = activity.getSharedPreferences(SplashActivity.appPackage, 0);

                // Remove old license data once.
                if (!activity.prefs.getBoolean("OldLicenseDataCleared", false)) {
                    PrefStore.putString("pref1000", "");
                    PrefStore.remove("pref1000");

                    PrefStore.putString("pref1001", "");
                    PrefStore.remove("pref1001");

                    PrefStore.putString("pref1003", "");
                    PrefStore.remove("pref1003");

                    PrefStore.putString("pref1002", "");
                    PrefStore.remove("pref1002");

                    PrefStore.putString("pref1007", "");
                    PrefStore.remove("pref1007");

                    PrefStore.putString("pref1005", "");
                    PrefStore.remove("pref1005");

                    PrefStore.putString("pref1004", "");
                    PrefStore.remove("pref1004");

                    PrefStore.putString("pref1006", "");
                    PrefStore.remove("pref1006");

                    PrefStore.putString("pref1008", "");
                    PrefStore.remove("pref1008");

                    PrefStore.putString("pref1009", "");
                    PrefStore.remove("pref1009");

                    PrefStore.putString("pref1102", "");
                    PrefStore.remove("pref1102");

                    PrefStore.putString("pref1103", "");
                    PrefStore.remove("pref1103");

                    PrefStore.putString("pref1105", "");
                    PrefStore.remove("pref1105");

                    PrefStore.putString("pref1101", "");
                    PrefStore.remove("pref1101");

                    PrefStore.putString("pref1104", "");
                    PrefStore.remove("pref1104");

                    PrefStore.putString("pref1106", "");
                    PrefStore.remove("pref1106");

                    PrefStore.putString("pref1107", "");
                    PrefStore.remove("pref1107");

                    PrefStore.putString("pref1108", "");
                    PrefStore.remove("pref1108");

                    PrefStore.putString("pref1109", "");
                    PrefStore.remove("pref1109");

                    PrefStore.putString("pref1110", "");
                    PrefStore.remove("pref1110");

                    // The flag is written only after every removal, so if this block stops part
                    // way it runs again on the next start.
                    activity.prefs.edit().putBoolean("OldLicenseDataCleared", true).apply();
                }

                // This flag decides both whether the timer is posted and, further down, whether
                // checkLicense runs or an error prompt is shown.
                boolean kicked = activity.prefs.getBoolean("Kicked", false);
                if (!kicked) {
                    // Ensure splash shows for one second. This counts down the first second.
                    activity.handler.postDelayed(new SplashStep(activity, 2), 1000);
                } else {
                    // Skipping the timer means the wait counts as already done, so the next
                    // default step goes straight to launchMainActivity.
                    activity.waitedOnce = true;
                }

                String code = ColorAttrs.getCode(activity.activity);

                // Keep the major and the minor number of the version, e.g. "1.10" gives "1" and "10".
                String[] versionParts = code.split("\\.");
                activity.activationCode = versionParts[0];
                // A code with no dot gives one part, so "2" yields activationCode "2" and keyValue
                // "0"; an empty code yields activationCode "".
                activity.keyValue = versionParts.length > 1 ? versionParts[1] : "0";

                String androidId = Settings.Secure.getString(
                        activity.activity.getContentResolver(), "android_id");
                if (androidId == null) {
                    // Some devices return no value for this ID
                    androidId = "00000000";
                }

                AlertHelper.androidId = androidId;

                activity.errorMessage = activity.prefs.getString("QlmInstallID", "");
                // True when no install ID is stored or it is only whitespace, for example "  ".
                activity.finished = (activity.errorMessage == null || activity.errorMessage.trim().isEmpty());
                MyApplication application = LicenseManager.app;
                // Only a productCode of exactly "6" reads the license from the bundled asset; any
                // other value, or null, uses the stored license.
                activity.retryPending = activity.productCode != null
                        && activity.productCode.equals("6");

                String resource;

                if (activity.retryPending) {
                    resource = "";

                    Scanner scanner = null;

                    try {
                        scanner = new Scanner(activity.getAssets().open("free_license.xml"));

                        while (scanner.hasNext()) {
                            // Lines are trimmed and joined with no separator, so the text loses
                            // its line breaks and indentation before verification.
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
                    // A failed check still hands the manager to the activity, carrying the error
                    // status and message, so the non-null branch below is taken. An exception here
                    // leaves activity.license unchanged.
                    if (manager.verifySignature(resource)) {
                        manager.processActivation(resource, deviceId);
                    } else {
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
                        // When kicked, the license is not checked; the prompt depends only on
                        // whether an activation key exists, and a blank key counts as none.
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
                // Step 1 only reveals the retry button and changes no other state.
                activity.retryButton.setVisibility(View.VISIBLE);
                break;
            default:
                // The first call marks the wait as done; a later one launches the main activity.
                if (activity.waitedOnce) {
                    activity.launchMainActivity();
                } else {
                    activity.waitedOnce = true;
                    // First arrival only shows progress and a notice; the flag makes the second
                    // arrival launch the main activity.
                    activity.progressBar.setVisibility(View.VISIBLE);
                    Toast.makeText(activity.activity, "Connecting to server...", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
