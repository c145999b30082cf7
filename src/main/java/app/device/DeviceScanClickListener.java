/*
 * Handles clicks on the device scan screen, with kind picking the action: a device row, cancel, a
 * no-op, or a manual scan. A device pick finishes the activity with RESULT_OK and an Intent whose
 * DeviceType, Name and Address extras are read by kind 3 of ActivityResultHandler. Cancel finishes
 * with RESULT_CANCELED.
 */
package app.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.pelsavik.android.mcmlibs.DeviceScanActivity;

// Onclick listeners for device scan activity
public final class DeviceScanClickListener implements View.OnClickListener {

    public final DeviceScanActivity activity;
    public final int kind;

    public DeviceScanClickListener(DeviceScanActivity activity, int idx) {
        kind = idx;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DeviceScanActivity activity = this.activity;

        switch (kind) {
            case 0:
                // Scan result item click event. Cancel any ongoing discoveries
                // and return selected device info to caller
                if (activity.bluetoothAdapter.isDiscovering()) {
                    activity.bluetoothAdapter.cancelDiscovery();
                }

                Intent intent = new Intent();
                // v.getId() is the row position, because ItemAdapter sets each device row's id to
                // its position in mode 0.
                String name = activity.devices.get(v.getId());

                Log.d("DeviceScanActivity", "Clicked on " + name);

                if (!DeviceManager.isVoltTabType(name)) {
                    // Lookup address against discovered. Send details to caller
                    for (BluetoothDevice device : activity.foundDevices) {
                        String foundName = device.getName();
                        if (name.equals(foundName)) {
                            if (foundName.contains("iBTVM") ||
                                    foundName.contains("VADER")) {
                                intent.putExtra("DeviceType", "IBTVM");
                                intent.putExtra("Name", name);
                                intent.putExtra("Address", device.getAddress());
                                break;
                            }
                        }
                    }
                } else {
                    // Return VoltTab
                    intent.putExtra("DeviceType", "VoltTab");
                }

                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                break;

            case 1:
                // Return cancel to caller and cancel any ongoing discoveries
                activity.discoveryReceiver.unregister();
                if (activity.bluetoothAdapter.isDiscovering()) {
                    activity.bluetoothAdapter.cancelDiscovery();
                }
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                break;

            case 2:
                // No action
                break;

            default:
                // Manual scan click event
                activity.startScan();
        }
    }
}
