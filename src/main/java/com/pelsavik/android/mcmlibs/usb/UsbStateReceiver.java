/*
 * Tracks USB attach and detach broadcasts and passes them to one static StatusListener. A detach
 * counts only when DeviceManager.isVoltTabReady() is true at that moment. If no listener is
 * registered yet, the detach is stored in pendingDetach and replayed when setListener is called.
 * An attach is passed on only after a counted detach. UsbAttachReceiver is an activity that sends
 * its launching intent through the same onReceive logic and closes at once.
 */
package com.pelsavik.android.mcmlibs.usb;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

import com.pelsavik.android.mcmlibs.general.MyApplication;

import app.device.DeviceManager;

import ftdi.StatusListener;

import base.BaseActivity;

public class UsbStateReceiver extends BroadcastReceiver {

    public static boolean pendingDetach;
    public static boolean deviceDetached;
    public static StatusListener listener = null;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Log.d("UsbStateReceiver", "ACTION_USB_DEVICE_ATTACHED...");
            // Attach events with no earlier counted detach are ignored. Listener exceptions are
            // swallowed, and deviceDetached is reset whether the callback succeeds or not.
            if(listener != null && deviceDetached) {
                try {
                    listener.onUsbDeviceAttach();
                } catch (Exception ex) {
                }
                deviceDetached = false;
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            Log.d("UsbStateReceiver", "ACTION_USB_DEVICE_DETACHED...");
            // Overwritten on every detach. If isVoltTabReady is false, the next attach is not
            // forwarded.
            deviceDetached = DeviceManager.isVoltTabReady();
            Log.d("UsbTest", "UsbStateReceiver: onUsbDeviceDetach mDeviceDetached set to " + deviceDetached);

            if(deviceDetached) {
                if (listener != null) {
                    listener.onUsbDeviceDetach();
                } else
                    pendingDetach = true;
            }

        }

    }

    public static void setListener(StatusListener listener) {
        // A null listener is ignored and leaves the current one in place. Any exception, including
        // one from the replayed callback, is swallowed.
        if(listener != null) {
            try {
                UsbStateReceiver.listener = listener;
                setReceiverEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                // Replays at most one stored detach, clearing the flag first so it fires only
                // once.
                if(pendingDetach) {
                    pendingDetach = false;
                    UsbStateReceiver.listener.onUsbDeviceDetach();
                }
            } catch (Exception ex) {
            }
        }
    }
    public static void setReceiverEnabled(int state) {

        Context context = MyApplication.getAppContext();
        PackageManager pm = context.getPackageManager();
        // The component toggled is the nested UsbAttachReceiver activity, not this
        // BroadcastReceiver.
        ComponentName cn = new ComponentName(context, UsbAttachReceiver.class.getName());

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);

        String msg = "UsbStateReceiver ";
        msg += UsbAttachReceiver.class.getSimpleName();
        msg += state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? " Enabled" : " Disabled";
        Log.d("UsbTest", msg);
    }

    public static class UsbAttachReceiver extends BaseActivity {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d("UsbTest", "UsbStateReceiver$UsbAttachReceiver onCreate");
            // Runs a new receiver instance on this activity's intent, so an attach that launches
            // this activity follows the same rules as a broadcast.
            new UsbStateReceiver().onReceive(this, getIntent());
            finish();
        }
    }
}
