/*
 * Routes each activity result back into LicensedActivity according to kind, which is fixed at
 * construction. The branches cover download and option prompts, Site Surveyor dialog choices,
 * device scan picks, license refresh, app restart and expiry-warning options. Most branches act
 * only on RESULT_OK with non-null data, reading boolean and int extras from the returned Intent.
 * Kinds 0, 1, 2 and the default end by calling dequeueMessage and then showNextMessage on the
 * host, so the shared message queue advances exactly once per answered dialog. Kinds 3, 4 and 5
 * leave the queue alone.
 */
package app.device;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.ui.AlertHelper;
import app.math.CommonLabels;
import app.math.AboutController;
import app.survey.FileSyncTask;
import app.survey.OpenSurveyTask;
import app.survey.UiUpdateTask;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

/**
 * Uses the raw ActivityResultCallback type, so onActivityResult receives an Object and must cast
 * it.
 */
public final class ActivityResultHandler implements ActivityResultCallback {

    public final LicensedActivity host;
    /**
     * Selects the branch of handleResult. Any value outside 0 to 5, including a negative one,
     * takes the default expiry-option branch.
     */
    public final int kind;

    public ActivityResultHandler(LicensedActivity host, int idx) {
        kind = idx;
        this.host = host;
    }

    @Override
    public void onActivityResult(Object result) {
        // Any argument that is not an ActivityResult throws ClassCastException here.
        handleResult((ActivityResult) result);
    }

    public void handleResult(ActivityResult result) {
        LicensedActivity localActivity = this.host;

        Intent broadData;
        boolean level;
        boolean flag;
        switch (kind) {
            case 0:
                // Start the download if requested, otherwise store the option choice
                if (result.getResultCode() == Activity.RESULT_OK) {
                    broadData = result.getData();
                    if (broadData != null) {
                        flag = broadData.getBooleanExtra("Action", false);
                        if (flag) {
                            localActivity.startDownload();
                        } else {
                            // ShowOption is read only when Action is false, so a dialog that
                            // returns both as true starts the download and never stores the
                            // option.
                            flag = broadData.getBooleanExtra("ShowOption", false);
                            if (flag) {
                                level = broadData.getBooleanExtra("OptionChecked", false);
                                // Flag 4 takes the checkbox state directly, whether it is true or
                                // false.
                                localActivity.licenseState.setFlag(4, level);
                            }
                        }
                    }
                }

                // These calls run for every result, including a cancel or null data, so dismissing
                // the dialog still advances the queue.
                LicensedActivity.dequeueMessage(localActivity);
                LicensedActivity.showNextMessage(localActivity);
                break;

            case 1:
                // Move on to the next queued message
                LicensedActivity.dequeueMessage(localActivity);
                LicensedActivity.showNextMessage(localActivity);
                break;

            case 2:
                // Dialog selections used in Site Surveyor
                TSSActivity tssActivity = (TSSActivity) localActivity;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    broadData = result.getData();
                    if (broadData != null) {
                        // A missing Subject reads as -1. It falls into the device branch and
                        // matches none of its cases.
                        int subject = broadData.getIntExtra("Subject", -1);
                        flag = broadData.getBooleanExtra("Action", false);
                        switch (subject) {
                            case 102:
                                if (flag) {
                                    // Subject 102 opens selectedSurvey only when Action is true,
                                    // and otherwise does nothing.
                                    tssActivity.openSurvey(tssActivity.selectedSurvey);
                                }
                                break;
                            case 103:
                                new FileSyncTask(tssActivity, tssActivity, flag).execute();
                                // A UiUpdateTask with kind 3 is started on its own thread without
                                // waiting for the file sync, so the two run concurrently.
                                new Thread(new UiUpdateTask(tssActivity, 3)).start();
                                break;
                            case 104:
                                // Unlike subject 102, this opens the selected survey whatever
                                // Action is, and hands that choice to OpenSurveyTask.
                                new OpenSurveyTask(tssActivity, tssActivity, tssActivity.selectedSurvey, flag).execute();
                                break;
                            default:
                                // Device related dialog selections
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    Intent deviceData = result.getData();
                                    if (deviceData != null) {
                                        int deviceSubject = deviceData.getIntExtra("Subject", -1);
                                        boolean confirmed = deviceData.getBooleanExtra("Action", false);
                                        switch (deviceSubject) {
                                            case 10:
                                                if (confirmed) {
                                                    DeviceManager.reconnect();
                                                    // This break sits inside the if, so it leaves the
                                                    // inner switch and a confirmed reconnect skips the
                                                    // prompt below.
                                                    break;
                                                }
                                                // On a declined reconnect, the two string resources
                                                // are joined by a blank line into a new prompt. The
                                                // prompt is tagged 11 and launched through
                                                // downloadLauncher with positive and negative
                                                // labels.
                                                String prompt = tssActivity.getResources().getText(R.string.vmDiscover)
                                                        + "\n\n"
                                                        + tssActivity.getResources().getText(R.string.pleaseDeviceOn);
                                                Intent promptIntent = AlertHelper.messageIntent(tssActivity.activity, prompt, 11,
                                                        CommonLabels.positive, CommonLabels.negative);
                                                tssActivity.downloadLauncher.launch(promptIntent);
                                                break;
                                            case 11:
                                                if (confirmed) {
                                                    tssActivity.discoverDevices();
                                                }
                                                break;
                                            case 12:
                                                if (confirmed) {
                                                    Log.d("y", new StringBuilder("Connecting to Device - ")
                                                            .append(tssActivity.pendingUrl).append(" address - ")
                                                            .append(tssActivity.pendingName).toString());
                                                    // pendingUrl and pendingName are the values that
                                                    // case 3 stored on this same activity at the last
                                                    // scan pick. Nothing here checks that they are set.
                                                    DeviceManager.connect(tssActivity.pendingUrl, tssActivity.pendingName);
                                                }
                                                break;
                                            case 13:
                                                if (confirmed) {
                                                    DeviceManager.connectVoltTab();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
                LicensedActivity.dequeueMessage(localActivity);
                LicensedActivity.showNextMessage(localActivity);
                break;

            case 3:
                // Connect to the device chosen on the device scan screen
                if (result.getResultCode() != Activity.RESULT_OK)
                    break;
                broadData = result.getData();

                if (broadData != null) {
                    String deviceType = broadData.getStringExtra("DeviceType");

                    if (deviceType != null && deviceType.trim().length() != 0) {
                        if (DeviceManager.isVoltTabType(deviceType)) {
                            DeviceManager.connectVoltTab();
                        } else {
                            // Devices of other types need both Name and Address. These are stored
                            // as pendingUrl and pendingName before connecting, so a later subject
                            // 12 confirmation connects to the same pair.
                            String url = broadData.getStringExtra("Name");
                            String address = broadData.getStringExtra("Address");

                            if (url != null && address != null) {
                                localActivity.pendingUrl = url;
                                localActivity.pendingName = address;

                                DeviceManager.connect(url, address);
                            }
                        }
                    }
                }
                break;

            case 4:
                try {
                    // Any exception thrown while creating or starting the LicenseTask is shown
                    // through showActivationResult and logged.
                    new LicenseTask(this, 1).start();
                } catch (Exception ex) {
                    localActivity.showActivationResult("Error occurred while fetching updated license info");
                    Log.d("y", new StringBuilder("OAR mGoToPortal - ").append(ex.getMessage()).toString());
                }
                break;

            case 5:
                // Restarts the app whatever the result code or data.
                localActivity.restartApp();
                break;

            default:
                // Update the expiry warning flags from the stored expiry date
                if (result.getResultCode() == Activity.RESULT_OK) {
                    broadData = result.getData();
                    if (broadData != null) {
                        // Only ShowOption set to true changes flags. Otherwise the queue just
                        // advances.
                        flag = broadData.getBooleanExtra("ShowOption", false);
                        if (flag) {
                            boolean enabled = broadData.getBooleanExtra("OptionChecked", false);
                            AboutController licenseState = localActivity.licenseState;

                            // Flags 1 and 2 are cleared first, so at most one of them is set
                            // afterwards. With the option unchecked, both stay false.
                            licenseState.setFlag(1, false);
                            licenseState.setFlag(2, false);

                            int key;

                            if (enabled) {
                                // With no stored expiry date, flag 1 is set and control falls
                                // through to the shared queue calls below.
                                if (licenseState.expiryDate == null)
                                    licenseState.setFlag(1, true);

                                else {
                                    // A date that does not parse throws before the queue advances.
                                    LocalDate expDate = LocalDate.parse(licenseState.expiryDate);
                                    // Compare expDate and today
                                    if (ChronoUnit.DAYS.between(LocalDate.now(), expDate) != 0) {
                                        // DAYS.between is zero only when the expiry date is today,
                                        // which gives flag 2. Tomorrow (1) or yesterday (-1) gives
                                        // flag 1.
                                        key = 1;
                                    } else {
                                        key = 2;
                                    }
                                    licenseState.setFlag(key, true);
                                    LicensedActivity.dequeueMessage(localActivity);
                                    LicensedActivity.showNextMessage(localActivity);
                                    // This break leaves the outer switch, so the queue calls after
                                    // the if chain are skipped and the queue still advances only
                                    // once.
                                    break;
                                }
                            }
                        }
                    }
                }

                LicensedActivity.dequeueMessage(localActivity);
                LicensedActivity.showNextMessage(localActivity);
        }
    }
}
