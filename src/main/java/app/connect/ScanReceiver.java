/*
 * A broadcast receiver with two modes, fixed by the constructor used, and owner is cast to match.
 * In mode 0 it waits for a package broadcast naming com.google.android.gms, notifies the callback
 * and unregisters itself from the Context kept in registeredContext. In mode 1 it adds discovered
 * Bluetooth devices with a target name prefix to a DeviceScanActivity, and when discovery finishes
 * it unregisters and has the activity show the scan end.
 */
package app.connect;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.pelsavik.android.mcmlibs.DeviceScanActivity;
import com.pelsavik.android.mcmlibs.general.MyApplication;

public final class ScanReceiver extends BroadcastReceiver {

   // 0: waits for the Google Play services package, 1: Bluetooth discovery for a DeviceScanActivity
   public final int mode;
   public final Object owner;
   /**
    * The mode-1 constructor stores an IntentFilter here, which onReceive never reads; only mode 0
    * casts it to a Context.
    */
   public Object registeredContext;

   public ScanReceiver(PackageUpdateCallback callback) {
      super();
      this.mode = 0;
      this.owner = callback;
   }

   public ScanReceiver(DeviceScanActivity deviceScanActivity, IntentFilter intentFilter) {
      super();
      this.mode = 1;
      this.owner = deviceScanActivity;
      this.registeredContext = intentFilter;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      Context receiverContext;
      switch (this.mode) {
         case 0:
            Uri data = intent.getData();
            // For a package: URI the scheme-specific part is the package name; a broadcast without
            // data gives null and fails the check.
            if ("com.google.android.gms".equals(data != null ? data.getSchemeSpecificPart() : null)) {
               ((PackageUpdateCallback) this.owner).onPackageUpdated();
               // Reading and clearing under the lock means a second matching broadcast sees null
               // and skips unregisterReceiver.
               synchronized (this) {
                  receiverContext = (Context) this.registeredContext;
                  if (receiverContext != null) {
                     receiverContext.unregisterReceiver(this);
                  }
                  this.registeredContext = null;
               }
               return;
            }
            return;
         default:
            String action = intent.getAction();
            if ("android.bluetooth.device.action.FOUND".equals(action)) {
               BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
               if (bluetoothDevice.getName() != null) {

                  // Only the first two entries of targetDeviceNames are checked, and the first
                  // prefix that matches ends the handling.
                  for (int i = 0; i < 2; i++) {
                     String prefix = DeviceScanActivity.targetDeviceNames[i];
                     if (bluetoothDevice.getName().startsWith(prefix)) {
                        DeviceScanActivity activity = (DeviceScanActivity) owner;
                        // The name list and adapter change only when add reports the device as
                        // newly added; the log line still runs for a repeat.
                        if (activity.foundDevices.add(bluetoothDevice)) {
                           activity.devices.add(bluetoothDevice.getName());
                           activity.deviceAdapter.refresh();
                        }
                        Log.d("DeviceScanActivity", "Device added " + bluetoothDevice.getName());
                        return;
                     }
                  }

                  return;
               }
               return;
            } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
               Log.d("DeviceScanActivity", "Discovery finalized");
               this.unregister();
               ((DeviceScanActivity) owner).scanning = false;
               ((DeviceScanActivity) owner).discoveryReceiver.unregister();
               ((DeviceScanActivity) owner).runOnUiThread(((DeviceScanActivity) owner)::showScanFinished);
               return;
            }
            if (!"android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
               return;
            }
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            DeviceScanActivity deviceScanActivity = (DeviceScanActivity) this.owner;
            // 12 is BluetoothAdapter.STATE_ON; a missing extra gives -1, and a state change while
            // no scan is running is ignored.
            if (state != 12 || !deviceScanActivity.scanning) return;
            deviceScanActivity.enableBluetooth();
            Log.d("DeviceScanActivity", "BT turned ON. Starting Discovery.");
            return;
      }
   }

   public final void unregister() {
      try {
         // Unregistering a receiver that is not registered throws, and that exception is
         // swallowed, so repeat calls do nothing.
         MyApplication.getAppContext().unregisterReceiver(this);
      } catch (Exception ignored) {
      }
   }
}
