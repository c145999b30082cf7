/*
 * Connects to a device in the background and reports the outcome through
 * DeviceManager.callbacks.onConnectionResult. After a short pause it opens either the Vader device
 * or the Bluetooth connection to DeviceManager.deviceKey, holding that object's lock during the
 * attempt. On success it resets the battery warnings, records the active type, derives the device
 * serial and starts the device. It then saves the name and address as the last used pair.
 * actionAborted is set whichever way the attempt ends.
 */
package app.device;

import android.util.Log;

import app.battery.VoltTabParser;
import app.bluetooth.IbtvmConnection;
import app.vader.VaderDevice;

public final class ConnectTask implements Runnable {
    public final String address;
    public final String type;
    public final boolean isVader;
    public final String name;

    public ConnectTask(boolean isVader, String type, String name, String address) {
        this.isVader = isVader;
        this.type = type;
        this.name = name;
        this.address = address;
    }

    public final void run() {
        // Every path through both branches assigns this value before it is unboxed below.
        Boolean connected = null;

        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }

        // When isVader is true the Vader device is used, otherwise the Bluetooth connection. Both
        // connect to DeviceManager.deviceKey.
        if (isVader) {
            VaderDevice vaderDevice = DeviceManager.vaderDevice;
            String key = DeviceManager.deviceKey;
            synchronized (vaderDevice) {
                // An open Vader device bound to a different address is closed first. An open
                // device with the same address is not closed before open is called again.
                if (vaderDevice.isOpen && !vaderDevice.address.equals(key)) {
                    vaderDevice.close();
                }
                vaderDevice.address = key;
                connected = vaderDevice.open();
            }
        } else {
            IbtvmConnection bluetoothConnection = DeviceManager.ibtvmConnection;
            String id = DeviceManager.deviceKey;
            synchronized (bluetoothConnection) {
                synchronized (bluetoothConnection.lock) {
                    // For Bluetooth, an uninitialized connection fails at once. A connection
                    // already linked to the same name succeeds without reconnecting. Otherwise any
                    // existing link is dropped, and an empty key fails without an attempt.
                    if (!bluetoothConnection.initialized) {
                        connected = false;
                    } else if (bluetoothConnection.connected && bluetoothConnection.deviceName.equals(id)) {
                        connected = true;
                    } else {
                        if (bluetoothConnection.connected) {
                            bluetoothConnection.disconnect();
                        }
                        if (id.equals("")) {
                            connected = false;
                        } else {
                            // deviceName is set before connect is called, so it holds the key even
                            // when the attempt fails.
                            bluetoothConnection.deviceName = id;
                            bluetoothConnection.connected = bluetoothConnection.connection.connect(id);
                            if (bluetoothConnection.connected) {
                                Log.v("h", "BT Connected");
                                connected = true;
                            } else {
                                Log.e("h", "BT Connect failed");
                                connected = false;
                            }
                        }
                    }
                }
            }
        }

        boolean isConnected = connected;
        DeviceManager.actionAborted = true;
        if (isConnected) {
            DeviceManager.firstBatteryLevel = true;
            DeviceManager.warningLow = false;
            DeviceManager.warningMid = false;
            DeviceManager.activeType = type;
            if (isVader) {
                // Exceptions during Vader setup are swallowed, and the connection is still
                // reported as successful.
                try {
                    DeviceManager.deviceSerial = VoltTabParser.stripSuffixNumber(DeviceManager.deviceId);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e2) {
                    }
                    DeviceManager.vaderDevice.initialize();
                    DeviceManager.vaderDevice.startPolling();
                } catch (Exception e3) {
                }
            } else {
                String deviceId = DeviceManager.deviceId;
                // The serial is the text after the last dash, so "ABC-12" gives "12". Without a dash
                // the whole id is used, and null stays null.
                int lastDash = deviceId != null ? deviceId.lastIndexOf("-") : -1;
                DeviceManager.deviceSerial = lastDash >= 0 ? deviceId.substring(lastDash + 1) : deviceId;
                DeviceManager.resetDevice();
            }
            // The pair is stored as "name,address". For example, name "Meter" and address "A1"
            // give "Meter,A1".
            app.prefs.PrefStore.putString("pref1201", name + "," + address);
        }
        // The result is reported for both outcomes, after all of the state updates above.
        DeviceManager.callbacks.onConnectionResult(type, isConnected);
    }
}
