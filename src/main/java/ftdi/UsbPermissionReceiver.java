/*
 * Receives the answer to the USB permission request that FtdiInitializer makes and records a grant
 * in the static granted flag. It unregisters itself after the first matching broadcast, whether or
 * not permission was granted.
 */
package ftdi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

public class UsbPermissionReceiver extends BroadcastReceiver {

    public static boolean granted = false;

    public UsbPermissionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
            synchronized(this) {
                boolean hasPermission = intent.getBooleanExtra("permission", false);
                if (hasPermission) {
                    // A grant counts only if the broadcast also carries the device.
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                    if (device != null) {
                        granted = true;
                        Log.d("UsbPermissionReceiver", " device=" + device.getDeviceName() + " granted permission");
                    }
                }

                context.unregisterReceiver(this);
            }
        }
    }
}
