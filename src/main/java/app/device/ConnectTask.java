package app.device;

import android.util.Log;

import app.battery.UsbDriver;
import app.battery.VoltTabParser;
import app.bluetooth.IbtvmConnection;
import app.vader.VaderDevice;

import java.util.Objects;

public final class ConnectTask implements Runnable {
    public final String address;
    public final String label;
    public final boolean secure;
    public final String name;

    public ConnectTask(boolean secure, String label, String name, String address) {
        this.secure = secure;
        this.label = label;
        this.name = name;
        this.address = address;
    }

    public final void run() {
        Boolean connected = null;

        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }

        // When secure is true the Vader device is used, otherwise the Bluetooth connection. Both
        // connect to DeviceManager.deviceKey.
        if (secure) {
            VaderDevice vaderDevice = DeviceManager.vaderDevice;
            String key = DeviceManager.deviceKey;
            synchronized (vaderDevice) {
                // An open device bound to a different address is closed before it reopens with the
                // new key. Holding the device lock keeps other users out meanwhile.
                if (vaderDevice.isOpen && !vaderDevice.address.equals(key)) {
                    vaderDevice.close();
                }
                vaderDevice.address = key;
                connected = vaderDevice.open();
            }
        } else {
            IbtvmConnection bluetoothConnection = DeviceManager.gpsTracker;
            String id = DeviceManager.deviceKey;
            synchronized (bluetoothConnection) {
                Object object = bluetoothConnection.lock;
                synchronized (object) {
                    // Not initialized fails. Already connected to the same name succeeds without
                    // reconnecting. An empty key fails after dropping any old connection.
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
        // actionAborted is set whether or not the connection succeeded.
        DeviceManager.actionAborted = true;
        if (isConnected) {
            DeviceManager.firstReading = true;
            DeviceManager.warningLow = false;
            DeviceManager.warningMid = false;
            DeviceManager.activeType = label;
            if (secure) {
                // Any exception during Vader setup is swallowed, and the connection is still
                // reported as made.
                try {
                    DeviceManager.voltTabPort = VoltTabParser.stripSuffixNumber(DeviceManager.deviceId);
                    UsbDriver usbDriver = DeviceManager.vaderDevice;
                    Objects.requireNonNull(usbDriver);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e2) {
                    }
                    usbDriver.initialize();
                    usbDriver.startPolling();
                } catch (Exception e3) {
                }
            } else {
                String dash = DeviceManager.deviceId;
                // The port is the text after the last dash, so "ABC-12" gives "12". Without a dash
                // the whole id is used, and null stays null.
                int lastDash = dash != null ? dash.lastIndexOf("-") : -1;
                DeviceManager.voltTabPort = lastDash >= 0 ? dash.substring(lastDash + 1) : dash;
                DeviceManager.resetDevice();
            }
            // Only a successful connection stores name and address, joined by a comma.
            app.prefs.PrefStore.putString("pref1201", name + "," + address);
        }
        // The callback fires in every case, carrying the outcome.
        DeviceManager.callbacks.onDeviceDisconnected(label, isConnected);
    }
}
