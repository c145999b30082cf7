/*
 * Runnable that reports the outcome of a device connection to a LicensedActivity, with the branch
 * chosen by mode: 0 handles a connect attempt and 1 a disconnect. On a successful connect it
 * applies the activation key and acts on the survey state. State 1 adds the activity to the shared
 * LocationTracker set and starts its one-second timer, and state 2 resets the device. Readings
 * start after either case. A failed connect or a lost connection builds a message from string
 * resources, extended according to the device type, and launches it as an alert intent through the
 * activity's downloadLauncher. A closed connection shows a toast instead. Both branches cast
 * target to LicensedActivity and data to String.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

import app.ui.AlertHelper;
import app.math.CommonLabels;
import app.math.LocationTracker;
import app.math.LocationUpdateTask;
import app.survey.SurveyViewModel;
import app.tracking.TrackingClient;

import java.util.HashSet;
import java.util.Timer;

public final class ConnectionNotifier implements Runnable {
    public final boolean connected;
    public final Object target, data;

    /**
     * This constructor always selects mode 1, the disconnect branch of run; the other constructor
     * lets the caller pick the mode.
     */
    public ConnectionNotifier(LicensedActivity target, boolean connected, String data) {
        this.mode = 1;
        this.target = target;
        this.connected = connected;
        this.data = data;
    }

    public ConnectionNotifier(Object target, Object data, boolean connected, int mode) {
        this.mode = mode;
        this.target = target;
        this.data = data;
        this.connected = connected;
    }

    /**
     * Selects the branch in run: 0 for a connect result, 1 for a disconnect; any other value makes
     * run do nothing, since the switch has no default.
     */
    public final int mode;

    @Override
    public final void run() {

        switch (mode) {

            case 0: {
                String msg = (String)data;
                // A null device name ends the handling with nothing changed, on both the success
                // and the failure path.
                if (msg == null) return;

                if (connected) {
                    ((LicensedActivity)target).connecting = false;
                    ((LicensedActivity)target).applyActivationKey(msg);

                    // The target must also be a TSSActivity, because its viewModel supplies the
                    // survey state checked next.
                    final SurveyViewModel vm = ((TSSActivity)((LicensedActivity)target)).viewModel;

                    if (vm.getSurveyState() == 1) {
                        // Register the activity and start the one-second update timer
                        LicensedActivity activity = (LicensedActivity)target;
                        if (activity != null) {
                            // The tracker's activity set, client and timer are shared static
                            // fields, each created only while it is still null.
                            if (LocationTracker.activities == null) {
                                LocationTracker.activities = new HashSet<>();
                            }
                            // add returns false for an activity already in the set, so a repeated
                            // connect neither builds a client nor schedules a second timer.
                            if (LocationTracker.activities.add(activity)) {
                                if (LocationTracker.client == null) {
                                    Context context = MyApplication.getAppContext();
                                    LocationTracker.client = new TrackingClient(context, 1);
                                }
                                if (LocationTracker.timer == null) {
                                    try {
                                        // The update task first fires after 1000 ms and then every
                                        // 1000 ms; exceptions while creating or scheduling it are
                                        // ignored.
                                        LocationUpdateTask task = new LocationUpdateTask();
                                        (LocationTracker.timer = new Timer()).scheduleAtFixedRate(task, 1000L, 1000L);
                                    } catch (Exception ex) {}
                                }
                            }
                        }
                    }
                    else if (vm.getSurveyState() == 2) {
                        DeviceManager.resetDevice();
                    }

                    // Only when isIbtvm holds is a view-model state of 10 moved to 8, before
                    // readings start.
                    if (DeviceManager.isIbtvm() && vm.state == 10) {
                        vm.state = 8;
                    }

                    // Readings start after every successful connect, whatever the survey state
                    // was.
                    DeviceManager.startReadings(true);
                }
                else {

                    String conMsg = ((LicensedActivity)target).getString(R.string.vmConnectFailed);
                    // Alert type 13 is kept for VoltTab devices with the connected hint; Ibtvm and
                    // Vader devices get 12 with the power-on hint; any other name falls back to 0
                    // with no hint.
                    int type = 13;

                    if (DeviceManager.isIbtvmType(msg) || DeviceManager.isVaderType(msg)) {
                        conMsg += ("\n\n" + ((LicensedActivity)target).getString(R.string.pleaseDeviceOn));
                        type = 12;
                    }
                    else if (DeviceManager.isVoltTabType(msg)) {
                        conMsg += ("\n\n" + ((LicensedActivity)target).getString(R.string.pleaseDeviceConnected));
                    }
                    else type = 0;

                    // The alert carries OK and Cancel labels and is started through
                    // downloadLauncher, so its result returns to that launcher's callback.
                    Intent alertIntent = AlertHelper.messageIntent(((LicensedActivity)target).activity, conMsg,
                            type, CommonLabels.okLabel, CommonLabels.cancelLabel);

                    ((LicensedActivity)target).downloadLauncher.launch(alertIntent);
                }

                break;
            }

            // Every disconnect first calls applyActivationKey with null, before any message is
            // chosen.
            case 1: {
                ((LicensedActivity)target).applyActivationKey(null);

                // When connected is true, a connection-lost alert is built with the same type
                // rules as a failed connect (13, 12 or 0). When it is false, only a short toast
                // formatted with the device name is shown.
                if (connected) {
                    // The blank lines are appended up front, so a message for an unrecognized
                    // device type still ends with them.
                    String connectLost = ((LicensedActivity)target).getString(R.string.vmConnectLost) + "\n\n";
                    int type = 13;

                    if (DeviceManager.isIbtvmType((String)data) || DeviceManager.isVaderType((String)data)) {
                        connectLost += ((LicensedActivity)target).getString(R.string.pleaseDeviceOn);
                        type = 12;
                    }
                    else if (DeviceManager.isVoltTabType((String)data)) {
                        connectLost += ((LicensedActivity)target).getString(R.string.pleaseDeviceConnected);
                    }
                    else type = 0;

                    Intent alertIntent = AlertHelper.messageIntent(((LicensedActivity)target).activity, connectLost,
                            type, CommonLabels.okLabel, CommonLabels.cancelLabel);

                    ((LicensedActivity)target).downloadLauncher.launch(alertIntent);
                }
                else {
                    Toast.makeText(((LicensedActivity)target).activity, ((LicensedActivity)target).getString(
                            R.string.close_connection_to, ((String)data)), Toast.LENGTH_SHORT).show();
                }
                break;
            }


        }

    }
}
