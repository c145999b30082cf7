/*
 * Handles the USB permission broadcast that checkUsbPermission registers it for. When permission
 * is granted and the intent carries a device, it sets the shared granted flag and calls
 * checkUsbPermission again, which then starts connectUsb. It unregisters itself after any
 * broadcast with this action, granted or not, so each request needs a new registration.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public final class UsbPermissionReceiver extends ftdi.UsbPermissionReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
            synchronized(this) {
                if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(device != null) {
                        ftdi.UsbPermissionReceiver.granted = true;
                        DeviceManager.checkUsbPermission();
                        Log.d("UsbPermissionReceiver", " device="+device.getDeviceName()
                                +" granted permission");
                    }
                }
                context.unregisterReceiver(this);
            }
        }
    }
}
