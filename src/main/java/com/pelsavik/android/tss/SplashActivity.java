/*
 * Startup screen that requests runtime permissions, checks the license, and then hands off to
 * TSSActivity. onCreate asks for location and storage permissions through PermissionRequester and
 * continues with SplashStep code 0 when granted, or code 1 when denied. checkLicense either starts
 * a LicenseTask when online or decides offline from the stored connection result.
 * launchMainActivity packs license details into extras and replaces this screen with the main
 * task. A retry button and error popups appear whenever licensing cannot continue.
 */
package com.pelsavik.android.tss;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.contracts.DocumentPickerContract;

import app.ui.AlertHelper;

import app.device.LicenseTask;

import app.math.PermissionRequester;

import app.splash.LicenseManager;
import app.splash.SplashStep;

import app.ui.DeviceClickListener;
import base.BaseActivity;

import com.mcmiller.sitesurvey.R;

public class SplashActivity extends BaseActivity {
    /**
     * Overwritten with the real runtime package name in onCreate.
     */
    public static String appPackage = "com.pelsavik.android.mcmlibs.qlm";
    public final String logTag = "SplashActivity";
    public LicenseManager license = null;
    public String activationKey;
    public String productCode;
    public String keyValue;
    public Button retryButton;
    public ProgressBar progressBar;
    public boolean retryPending = false;
    public String errorMessage = null;
    public PermissionRequester licenseChecker;
    public boolean waitedOnce = false;
    public boolean activated = false;
    public boolean finished = false;
    public String activationCode = null;
    public String keyText = "";
    public ActivityResultLauncher permissionLauncher = registerForActivityResult(new DocumentPickerContract(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object o) {
        }
    });
    public Handler handler = new Handler();
    public SplashActivity activity;
    public Intent launchIntent;
    public SharedPreferences prefs;
    public static final String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Built early so later steps can add extras before launchMainActivity starts it.
        launchIntent = new Intent(activity, TSSActivity.class);
        appPackage = getPackageName();
        productCode = "5";
        setContentView(R.layout.activity_splash);
        retryButton = findViewById(R.id.btnRetry);
        progressBar = findViewById(R.id.progressBar);
        // Retry clicks are handled by DeviceClickListener with code 9.
        retryButton.setOnClickListener(new DeviceClickListener(this, 9));
        activity = this;

        licenseChecker = new PermissionRequester(this, permissions, new SplashStep(this, 0));
        licenseChecker.onDenied = new SplashStep(this, 1);
        // Only permissions not yet granted are requested. Continuing depends on the SplashStep
        // callbacks above.
        licenseChecker.requestMissing();
    }
    public final void checkLicense() {
        // Requires license to have been set by an earlier step. If it is still null, only the
        // error popup is shown.
        if(license != null) {
            if(LicenseManager.isOnline())
            {
                try {
                    progressBar.setVisibility(View.VISIBLE);
                    // Online, the progress bar is shown and the check runs in LicenseTask with
                    // code 2. Only a failure to start it is caught here.
                    new LicenseTask(this, 2).start();
                } catch (Exception ex) {
                    Log.d(logTag, "ActivateLicense: " + ex.getMessage());
                    ex.printStackTrace();
                    showError("Unknown error occurred");
                }
            }
            else {
                // Offline with a successful stored result, the first call only sets waitedOnce,
                // and the second call launches. For example, two offline calls lead to exactly one
                // launch.
                if (license.connection.success) {
                    if(waitedOnce)
                        launchMainActivity();
                    else
                        waitedOnce = true;
                }
                else {
                    // Show popup that there is an issue with the license
                    AlertHelper.showMessage(activity, this, "Not connected to internet and no valid license was found.\n" +
                            "Please connect and enter a valid Activation Key.");

                    retryButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            showError("No License Found");
        }
    }

    public final void showError(String msg)
    {
        // Posted to the UI thread so it can be called from any thread. The retry button is always
        // shown with the message.
        runOnUiThread(() -> { AlertHelper.showMessage(activity, this, msg); retryButton.setVisibility(View.VISIBLE); });
    }

    public final void launchMainActivity()
    {
        launchIntent.putExtra("activationKey", activationKey);
        launchIntent.putExtra("computerKey", license.pcKey);

        // The server's activation message is passed on only after an activation in this run.
        if(activated)
            launchIntent.putExtra("ActivationResult", license.connection.message);

        // LicenseType is true only when status equals 4. Any other status sends false.
        boolean licenseType = license.status == 4;
        int daysRemaining = license.getDaysRemaining();

        launchIntent.putExtra("LicenseType", licenseType);
        launchIntent.putExtra("DaysRemaining", daysRemaining);

        // NEW_TASK with CLEAR_TASK empties the back stack, so back from the main screen cannot
        // return to this splash.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        finish();
        startActivity(launchIntent);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, so none of them
        // run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

}
