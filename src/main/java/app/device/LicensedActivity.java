/*
 * Base activity for the licensed screens. On creation it checks the app's signing certificate and,
 * when no certificate matches, ends the process on emulators and rooted devices; it then reads
 * activation data from the launching intent, queues expiry notices and checks location permission
 * once per process. Dialogs run one at a time through messageQueue: enqueueMessage appends and
 * starts MainTask only when the queue goes from empty to one entry, and dequeueMessage with
 * showNextMessage moves it on. Dialog results return through the ActivityResultHandler launchers,
 * or through handleResult with request code 51, which branches on the static pendingAction set
 * before the dialog was shown. Device, USB and connectivity events arrive through the implemented
 * listener interfaces and go to DeviceManager or are posted to the UI thread.
 */
package app.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelsavik.android.mcmlibs.SentinelService;
import com.pelsavik.android.mcmlibs.qlm.QlmWebViewActivity;
import com.pelsavik.android.mcmlibs.usb.UsbStateReceiver;
import com.mcmiller.sitesurvey.R;

import app.ui.AlertHelper;
import app.math.AboutController;
import app.math.ConnectivityCallbacks;
import app.math.DeviceInfoResult;
import app.math.LocationTracker;
import app.math.PermissionRequester;
import app.math.SignatureChecker;
import app.math.StateListener;
import app.settings.UpdateSettings;
import app.splash.LicenseManager;
import ftdi.StatusListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Subclasses supply applyActivationKey and clearLicenseState. onDeviceInfo calls the first on the
 * UI thread, and restartApp and the pendingAction 1 and 9 branches of handleResult call the
 * second.
 */
public abstract class LicensedActivity extends AppCompatActivity
    implements StatusListener, DeviceCallbacks, StateListener {

    protected static final String ACTION_KEY = "Action";

    protected static final String ACTIVATION_RESULT_KEY = "ActivationResult";

    public final AboutController about = new AboutController();
    /**
     * Refers to the same AboutController instance as about, so a change made through either name
     * is seen through both.
     */
    public final AboutController licenseState = about;
    /**
     * Both activity and uiActivity stay null until onCreate sets them to this, so startDownload,
     * showActivationResult and kickOut depend on onCreate having run.
     */
    public LicensedActivity activity = null; // this
    public LicensedActivity uiActivity = null;
    public PermissionRequester locationPermission = null;
    public PermissionRequester bluetoothPermission = null;
    public PermissionRequester noPermission = null;
    public boolean isRt8Device = false;
    /**
     * Static fields outlive activity recreation. firstLaunch keeps the expiry notice and the
     * initial permission check to once per process, and pendingAction picks the handleResult
     * branch for request code 51.
     */
    public static boolean firstLaunch = true; // first launch in this app instance
    public static int pendingAction = 0;
    public ServiceConnectionHandler sentinelConnection;

    {
        // bound to the looper of the constructing thread; the instance is not kept
        new Handler();
    }

    public String appName = "Site Survey";
    public String appTag = "NorthwindTestSiteSvy";
    public boolean sessionFlag = false;
    public UsbStateReceiver usbReceiver = new UsbStateReceiver();

    public String pendingUrl = null;
    public String pendingName = null;
    public boolean usbAttached = false;
    /** True while a device connection is being set up; ConnectionNotifier clears it. */
    public boolean connecting = false;

    /**
     * Launchers are registered as field initializers, before onCreate, because the Activity Result
     * API throws if registration happens after the activity is started. Each ActivityResultHandler
     * gets its own code (0 to 6), which tells it which launch a result belongs to.
     */
    public ActivityResultLauncher<Intent> renewLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultHandler(this, 4));
    public ActivityResultLauncher<Intent> locationSettingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultHandler(this, 5));
    public ActivityResultLauncher<Intent> bluetoothLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultHandler(this, 6));
    public ActivityResultLauncher<Intent> activationLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultHandler(this, 0));
    {
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultHandler(this, 1));
    }
    public ActivityResultLauncher<Intent> downloadLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultHandler(this, 2));
    public final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultHandler(this, 3));

    /**
     * The head entry is the dialog being shown. Entries are added only by enqueueMessage and
     * removed only by dequeueMessage.
     */
    public final ArrayList<Intent> messageQueue = new ArrayList<>();
    /**
     * A single shared instance; checkForUpdates registers it with ConnectivityCallbacks when no
     * network is available.
     */
    public final MainTask retryCheck = new MainTask(this, 2);

    public final void startDownload() {
        LicenseManager lm = LicenseManager.getInstance();
        String url = lm.latestVersionUrl;
        if (url != null && url.contains(".apk")) {
            new DownloadTask(this, activity, url, lm.latestVersion).execute();
        } else {
            if(url == null || url.trim().isEmpty()) url = getString(R.string.unknown_url);
            String message = about.activity.getString(R.string.invalid_download_url) + "\n\n'" + url + "'";
            AlertHelper.showMessage(about.activity, about.parentActivity, message);
        }
    }

    public abstract void applyActivationKey(String key);

    public abstract void clearLicenseState();

    /**
     * When relaunch is true, or fine location is already granted, a CalibrationTask in mode 1 that
     * carries relaunch becomes the grant callback and locationPermission asks with the rationale
     * text. In every other case nothing happens.
     */
    public final void checkLocationPermission(boolean relaunch) {
        if (relaunch || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermission.onGranted = new CalibrationTask(this, relaunch, 1);
            locationPermission.requestFor("Location permission is required to access network connection. Please grant permission before checking for updates.");
        }
    }

    /**
     * Each call replaces onGranted, so the task from the most recent request is the one that runs
     * on grant.
     */
    public final void checkBluetoothPermissions() {
        bluetoothPermission.onGranted = new MainTask(this, 0);
        bluetoothPermission.requestFor("These permissions are required for Bluetooth functionality.Please grant these permissions before scanning for devices");
    }

    /**
     * A license that is already validated returns true without any work. Otherwise the stored keys
     * and the product id, major and minor version go to validateLicense as decimal text. An
     * exception is logged, the expiry update is skipped and the result stays false.
     */
    public final boolean activateLicense(LicenseManager lm) {
        boolean result = lm.validated;
        // Check current activation state
        if(!result) {
            String activationKey = lm.activationKey;
            String customerName = lm.computerId;
            String machineId =  lm.pcKey;
            // Appending to a StringBuilder turns the numeric fields into decimal strings; a
            // majorVersion of 3 becomes "3".
            String versionKey = (new StringBuilder()).append(lm.productInfo.productId).toString();
            String applicationKey = (new StringBuilder()).append(lm.productInfo.majorVersion).toString();
            String revisionNumber = (new StringBuilder()).append(lm.productInfo.minorVersion).toString();
            try {
                // Activate license
                result = lm.validateLicense(activationKey, customerName, machineId, versionKey,
                        applicationKey, revisionNumber);
                // Runs whenever validateLicense returns, including when it returns false, so about
                // shows the days remaining either way.
                about.updateExpiry(lm.getDaysRemaining());
            }
            catch(Exception e) {
                // Activation failure
                String msg = "VQ: Exception while activating license - " + e.getMessage()
                        + "\n" + Arrays.toString(e.getStackTrace());
                Log.d("y", msg);
            }
        }
        return result;
    }

    public final void enqueueMessage(int type, Intent intent) {
        // Types outside 0 to 2 are dropped silently and the intent is left untouched.
        if(type < 0 || type > 2) return;
        intent.putExtra("QueuedMsgType", type);
        messageQueue.add(intent);
        // MainTask starts only when this entry is the first in the queue, so a dialog already on
        // screen is not interrupted; later entries wait for showNextMessage.
        if(messageQueue.size() == 1 && messageQueue.size() > 0) {
            runOnUiThread(new MainTask(this, 1));
        }
    }

    /**
     * DeviceManager callbacks are pointed back at this activity before anything else runs. Only an
     * OK result with data on request code 51 is handled. The Action extra defaults to false, so a
     * declined dialog does nothing. An unknown pendingAction returns false; every other case
     * returns true, even when a branch threw and its exception was only logged.
     */
    public final boolean handleResult(int requestCode, int resultCode, Intent resultData) {
        DeviceManager.callbacks = this;
        boolean result = false;
        if(resultCode == Activity.RESULT_OK && resultData != null) {
            switch(requestCode) {
                case 51:
                    try {
                        boolean action = resultData.getBooleanExtra(ACTION_KEY, false);
                        // Value 9 comes from kickOut; both 1 and 9 clear the license state and
                        // close this activity on confirmation.
                        if (pendingAction == 1 || pendingAction == 9) {
                            if (action) {
                                clearLicenseState();
                                finish();
                            }
                        } else if (pendingAction == 2) {
                            if (action) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        } else if (pendingAction == 5) {
                            if (action) {
                                // app update
                                startDownload();
                            }
                        } else if (pendingAction == 6) {
                            if(action) showRenewSupport();
                        } else if (pendingAction == 8) {
                            if(action) {
                                // The grant callback is replaced with MainTask in mode 3 before
                                // the request, so confirming leads to that task instead of any
                                // earlier callback.
                                locationPermission.onGranted = new MainTask(this, 3);
                                locationPermission.requestFor("Location permission is required to access network connection. Please grant permission before checking for updates.");
                            }
                        } else return false;
                    } catch (Exception e) {
                        String msg = "WAR ERROR (" + requestCode + ") - " + e.getMessage();
                        Log.d("y", msg);
                    }
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * The license state is cleared first, then the launcher activity starts in a new task.
     * CLEAR_TASK removes the existing activities and EXCLUDE_FROM_RECENTS keeps the new task out
     * of the recents list.
     */
    public final void restartApp() {
        clearLicenseState();
        String packageName = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The web view's result returns through renewLauncher, code 4.
     */
    public final void showRenewSupport() {
        Log.d("y","DoSupportRenewal...");
        Intent intent = new Intent(this, QlmWebViewActivity.class);
        intent.putExtra("Title", "Renew Support");
        renewLauncher.launch(intent);
    }

    public final void showActivationResult(String activationResult) {
        // Queued as type 0, so it waits behind any dialog already showing.
        enqueueMessage(0, AlertHelper.createMessageIntent(activity, activationResult));
    }

    public static void showUpdateDialog(LicensedActivity act, boolean newVersion, boolean showCheckbox) {
        // newVersion picks the wording. showCheckbox chooses the dialog with a "do not show again"
        // box instead of a plain yes/no dialog, and both are queued as type 2.
        String message = act.getString(newVersion ? R.string.new_version_available : R.string.update_available);
        message += "\n" + act.getString(R.string.update_now);
        final int requestType = 2;
        Intent dialogIntent = showCheckbox ?
                AlertHelper.createDialogIntent(act.activity, message, act.getString(R.string.yes), act.getString(R.string.no),
                        true, act.getString(R.string.do_not_show_again))
                : AlertHelper.messageIntent(act.activity, message, act.getString(R.string.yes), act.getString(R.string.no));
        act.enqueueMessage(requestType, dialogIntent);
    }

    public static void kickOut(LicensedActivity act, String message) {
        LicenseManager.getInstance();
        try {
            // commit writes the Kicked flag synchronously before the dialog appears; if the write
            // throws, the trace is printed and the dialog is still shown.
            LicenseManager.prefs.edit().putBoolean("Kicked", true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted through uiActivity, which is null before onCreate.
        act.uiActivity.runOnUiThread(() -> {
            // Shown on request code 51; its OK finishes the app through pendingAction 9.
            pendingAction = 9;
            act.startActivityForResult(AlertHelper.createMessageIntent(act, message), 51);
        });
    }

    public static void dequeueMessage(LicensedActivity act) {
        // An empty queue is left as it is. The caller must then call showNextMessage to show the
        // next entry.
        if (!act.messageQueue.isEmpty()) act.messageQueue.remove(0);
    }

    public static void showNextMessage(LicensedActivity act) {
        // Does nothing when the queue is empty, and otherwise shows the new head entry.
        if(act.messageQueue.size() > 0)
            act.runOnUiThread(new MainTask(act, 1));
    }

    /**
     * With a network, CalibrationTask in mode 0 runs on a new background thread. Without one,
     * retryCheck waits on ConnectivityCallbacks. onStart calls this method on every start until
     * UpdateSettings.updatesChecked is set.
     */
    public final void checkForUpdates() {
        if (isNetworkAvailable()) {
            Thread worker = new Thread(new CalibrationTask(this,
                    true, 0));
            worker.start();
        } else ConnectivityCallbacks.addCallback(retryCheck);
    }

    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Connecting counts as available. Any exception from the lookup, such as a missing
            // permission, gives false.
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    // implementation of interfaces:
    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public final void onDeviceInfo(final DeviceInfoResult info) {
        // applyActivationKey always runs on the UI thread and receives only info.kind.
        runOnUiThread(() -> applyActivationKey(info.kind));
    }

    @Override
    public final void onBatteryWarning(int value) {
        AlertHelper.showMessage(this, this,"Warning: Low Battery (" + value + "%).");
    }

    @Override
    public final void onUsbDeviceAttach() {
        Log.d("y", "onUsbDeviceAttach...prevConnect="+ UsbStateReceiver.deviceDetached);
        // A connection is started only while usbAttached is false, so a repeated attach event does
        // not reconnect.
        if(!usbAttached) DeviceManager.connectVoltTab();
    }

    @Override
    public final void onUsbDeviceDetach() {
        Log.d("y", "onUsbDeviceDetach...");
        DeviceManager.disconnect();
    }

    @Override
    public final void onDeviceLost(String msg, boolean success) {
        // Removes this activity from LocationTracker's listeners when that set exists, then posts
        // ConnectionNotifier with the outcome to the UI thread.
        HashSet<?> listeners = LocationTracker.listeners;
        if (listeners != null) listeners.remove(this);
        runOnUiThread(new ConnectionNotifier(this, success, msg));
    }

    @Override
    public final void onSettingsChanged() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiActivity = this;
        activity = this;

        // Matching on the exact model string controls the Sentinel binding in onCreate and the USB
        // listener handling in onStart and onStop.
        isRt8Device = "ALGIZ_RT8".equals(Build.MODEL);
        Log.d("ModelTest", "Is RT8 = " + isRt8Device);

        String aid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID falls back to a fixed string, so AlertHelper.androidId is never null
        // after onCreate.
        AlertHelper.androidId = aid != null ? aid : "00000000";
        Log.d("y","onCreate AID: " + AlertHelper.androidId);

        locationPermission = new PermissionRequester(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, null);

        String[] btPermissions;
        // From Android 12 (API 31), Bluetooth needs the runtime permissions CONNECT and SCAN.
        // Earlier versions use BLUETOOTH together with fine location for scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            btPermissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        else
            btPermissions = new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.ACCESS_FINE_LOCATION};

        bluetoothPermission = new PermissionRequester(this, btPermissions, null);

        noPermission = new PermissionRequester(this, null, null);
        UpdateSettings.setup(appTag, null,null);

        Log.d("y", "onCreate DoChecks...start");
        Context checkContext = activity;
        SignatureChecker sc = new SignatureChecker(checkContext);
        // mode 0 lets the process continue; the checks below set 1 for an emulator and 2 for a
        // rooted device.
        sc.mode = 0;
        // the app is accepted when one signing certificate has the expected subject
        boolean signatureValid = false;
        try {
            // A missing package or a certificate that cannot be parsed is caught silently and
            // leaves signatureValid false.
            Signature[] signatures = checkContext.getPackageManager()
                    .getPackageInfo(checkContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures) {
                X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray()));
                // The whole subject principal is compared with SignatureChecker.debugPrincipal,
                // and the loop stops at the first match.
                signatureValid = certificate.getSubjectX500Principal().equals(SignatureChecker.debugPrincipal);
                if (signatureValid) break;
            }
        } catch (PackageManager.NameNotFoundException | CertificateException e) {}
        // Emulator and root checks run only when no certificate matched, so a build signed with
        // the matching certificate keeps running on emulators and rooted devices.
        if (!signatureValid) {
            if (sc.mode == 0) {
                // emulator
                String model = Build.MODEL;
                // Any one of these build-property matches is enough to treat the device as an
                // emulator.
                boolean emulator = Build.BRAND.toLowerCase().contains("generic")
                        || Build.DEVICE.toLowerCase().contains("generic")
                        || model.toLowerCase().contains("google_sdk")
                        || model.toLowerCase().contains("emulator")
                        || Build.HARDWARE.toLowerCase().contains("goldfish");
                if (emulator) sc.mode = 1;
            }
            if (sc.mode == 0) {
                // rooted device
                String tags = Build.TAGS;
                boolean rooted;
                // Build tags that contain "test-keys" count as rooted on their own. Otherwise the
                // file's existence decides, and an error while checking it counts as not rooted.
                if (tags == null || !tags.contains("test-keys")) {
                    try {
                        rooted = new File("/system/app/Superuser.apk").exists();
                    } catch (Throwable e) {
                        rooted = false;
                    }
                } else {
                    rooted = true;
                }
                if (rooted) sc.mode = 2;
            }
        }
        // A nonzero mode kills this process at once, so none of the setup below runs.
        if (sc.mode != 0) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }

        UpdateSettings.defaultKind = "Download";
        UpdateSettings.tag = appTag;
        about.parentActivity = this;
        about.activity = this;

        Intent mainIntent = getIntent();
        String activationKey = mainIntent.getStringExtra("activationKey");
        // A missing activationKey calls restartApp, but onCreate carries on through the rest of
        // its setup anyway.
        if (activationKey != null) about.activationKey = activationKey;
        else restartApp();
        String computerKey = mainIntent.getStringExtra("computerKey");
        if (computerKey != null) about.computerKey = computerKey;

        String activationResult = mainIntent.getStringExtra(ACTIVATION_RESULT_KEY);
        if (activationResult != null && !activationResult.trim().isEmpty())
            showActivationResult(activationResult);

        boolean licenseType = mainIntent.getBooleanExtra("LicenseType", false);
        // Without the extra, -1 still goes to updateExpiry, but the expiry-notice check below is
        // skipped.
        int daysRemaining = mainIntent.getIntExtra("DaysRemaining", -1); // -1 for no action
        about.updateExpiry(daysRemaining); // same as after activation

        if (firstLaunch) {
            boolean showDialog = false;
            if (daysRemaining > -1) {
                int noticeFlags = about.getFlags();
                // a trial warns within 7 days, support within 60
                showDialog = daysRemaining == 0 ? (noticeFlags & 2) == 0
                        : daysRemaining <= (licenseType ? 7 : 60) && (noticeFlags & 1) == 0;
            }
            if (showDialog) {
                // show message dialog with caption
                String message = "Your ".concat(licenseType ? "trial" : "support");
                message = message
                        .concat(daysRemaining == 0 ? " has expired. " : " will expire in " + daysRemaining + " days. ")
                        .concat("\nPlease contact Northwind to ");
                message = message.concat(
                        licenseType ? "extend your trial or purchase a permanent license."
                                : "renew your support.");
                Intent dialogIntent = AlertHelper.createDialogIntent(activity, message,
                        getString(R.string.ok), null, false,
                        getString(R.string.do_not_show_again));

                // Queued as type 1 behind any activation result already queued.
                enqueueMessage(1, dialogIntent);
            }
            checkLocationPermission(false); // initial check
            // Cleared only after the notice and permission check, so later recreations in this
            // process skip both.
            firstLaunch = false;
        }

        if(isRt8Device) {
            Intent intent = new Intent(this, SentinelService.class);
            // One connection object per activity instance, created on first use and kept in
            // sentinelConnection; BIND_AUTO_CREATE starts the service if it is not running.
            if (sentinelConnection == null) sentinelConnection = new ServiceConnectionHandler(this);
            bindService(intent, sentinelConnection, BIND_AUTO_CREATE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The USB listener is registered only on the matching model. Updates are checked until
        // marked done, and device callbacks are routed here on every start.
        if(isRt8Device) UsbStateReceiver.setListener(this);
        if(!UpdateSettings.updatesChecked) checkForUpdates();
        DeviceManager.callbacks = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(isRt8Device) {
            boolean pendingDetach = UsbStateReceiver.pendingDetach;
            try {
                // The receiver is disabled and the listener cleared only while this activity is
                // still the registered listener, so one registered since by another activity is
                // left in place.
                if(UsbStateReceiver.listener == this) {
                    UsbStateReceiver.setReceiverEnabled(2);
                    UsbStateReceiver.listener = null;
                }
            } catch (Exception e) {}
        }
        boolean actionAborted = DeviceManager.actionAborted;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents delivered to this running activity are passed to usbReceiver as if it had
        // received them.
        usbReceiver.onReceive(activity, intent);
    }
}
