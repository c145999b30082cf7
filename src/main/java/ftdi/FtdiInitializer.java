/*
 * Looks for a supported USB device and asks the system for access to it if the app lacks
 * permission. initialize runs enumerateDevices, which keeps the last device that
 * DeviceType.isSupported accepts and sets the static found flag. requestPermission then either
 * sets UsbPermissionReceiver.granted at once or registers that receiver and starts the system
 * permission request, whose answer arrives later as a broadcast. The return value only says a
 * device was found; whether access was granted has to be read afterwards from
 * UsbPermissionReceiver.granted.
 */
package ftdi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.core.content.ContextCompat;


import java.util.HashMap;
import java.util.Iterator;

public final class FtdiInitializer {

    public UsbDevice device = null;
    /**
     * Static, so it holds the result of the most recent enumeration across instances.
     */
    public static boolean found;

    public static boolean initialize(Context context) {
        Log.d("", "FtdiInitialize start...");
        try {
            FtdiInitializer initializer = new FtdiInitializer();
            initializer.enumerateDevices(context);
            if (found && initializer.device != null) {
                UsbPermissionReceiver usbReceiver = new UsbPermissionReceiver();
                // Reset before the request so that a grant from an earlier call does not count for
                // this one.
                UsbPermissionReceiver.granted = false;
                initializer.requestPermission(context, usbReceiver, initializer.device);
            }

        } catch (Exception e) {
            Log.e("", "FtdiInitialize ERROR: " + e.getMessage());
        }

        // Exceptions are logged and swallowed, so this returns whatever found held when the
        // failure happened.
        return found;
    }

    /**
     * When several supported devices are attached, the last one in iteration order ends up in
     * device.
     */
    public final void enumerateDevices(Context context) {
        if (context == null) {
            return;
        }
        Log.d("", "EnumerateDevices start...");

        try {
            found = false;

            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

            Iterator<UsbDevice> iterator = usbDevices.values().iterator();

            String logLine = "EnumerateDevices device count: " + usbDevices.size();
            // Each pass logs the line built on the pass before. The count is logged first, and
            // each device's line, ending with the current found value, is logged one pass later;
            // the last device's line is logged on the pass that returns.
            while (true) {
                Log.d("", logLine);
                if (!iterator.hasNext()) {
                    return;
                }

                UsbDevice device = iterator.next();
                if (DeviceType.isSupported(device)) {
                    this.device = device;
                    found = true;
                }

                String message = String.format(
                        "EnumerateDevices device: %s, 0x%x, 0x%x",
                        device.getDeviceName(), device.getVendorId(), device.getProductId()
                );
                logLine = message + "" + found;
            }
        } catch (Exception e) {
            Log.e("", "EnumerateDevices ERROR: " + e.getMessage());
        }
    }

    public final void requestPermission(Context context, BroadcastReceiver usbReceiver, UsbDevice device) {
        Log.d("", "RequestPermission device=" + device.getDeviceName());
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (!usbManager.hasPermission(device)) {
                // FLAG_MUTABLE lets the system add the device and permission extras that
                // UsbPermissionReceiver reads, and setPackage keeps the broadcast inside this app.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_MUTABLE
                );
                IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
                // The receiver is registered only on this path; it unregisters itself once the
                // answer arrives.
                ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                usbManager.requestPermission(device, permissionIntent);
            } else {
                UsbPermissionReceiver.granted = true;
                Log.d("", "RequestPermission device=" + device.getDeviceName() + " already has permission");
            }
        } catch (Exception e) {
            Log.e("", "RequestPermission ERROR: " + e.getMessage());
        }
    }
}
