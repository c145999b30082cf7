/*
 * Runs one action of the host activity, picked by kind: opening the device scan screen, launching
 * the head of the message queue, checking for updates, deactivating the license, or starting a
 * support check.
 */
package app.device;

import android.content.Intent;
import android.util.Log;

import com.pelsavik.android.mcmlibs.DeviceScanActivity;

public final class MainTask implements Runnable {

    public final LicensedActivity host;
    public final int kind;

    public MainTask(LicensedActivity host, int idx) {
        kind = idx;
        this.host = host;
    }

    @Override
    public void run() {
        LicensedActivity activity = host;

        switch (kind) {
            case 0:
                // Open the device scan screen
                activity.usbAttached = true;
                // usbAttached is set before the launch, whether or not a device is later picked.
                Intent intent = new Intent(host, DeviceScanActivity.class);
                activity.settingsLauncher.launch(intent);
                break;

            case 1:
                // Show the first queued message with the launcher for its type
                int queuedMessageType = host.messageQueue.get(0).
                        getIntExtra("QueuedMsgType", 0);

                switch (queuedMessageType) {
                    case 0:
                        activity.downloadLauncher.launch(host.messageQueue.get(0));
                        break;

                    case 1:
                        activity.bluetoothLauncher.launch(host.messageQueue.get(0));
                        break;

                    case 2:
                        activity.activationLauncher.launch(host.messageQueue.get(0));
                        break;
                }
                break;

            case 2:
                activity.checkForUpdates();
                break;

            case 3:
                try {
                    // When offline, a message is shown instead. Any exception is only logged.
                    if (host.isNetworkAvailable())
                        new DeactivateTask(activity, activity).execute();
                    else {
                        activity.showActivationResult("You are offline. Please connect to internet and try again.");
                    }
                } catch (Exception ex) {
                    Log.d("y", "DURI ERROR - " + ex.getMessage());
                }
                break;

            default:
                StringBuilder message = new StringBuilder();
                try {
                    // Runs on a separate thread
                    new SupportCheckTask(this, message, 0).start();
                } catch (Exception ex) {
                    activity.showActivationResult("Error occurred. License info may not have been updated");
                    ex.printStackTrace();
                }
        }
    }
}
