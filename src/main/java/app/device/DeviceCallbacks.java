/*
 * Listener through which DeviceManager reports battery, reading, location, device-info, connection
 * and settings events, with getActivity supplying the activity used for UI-thread work. Only
 * onBatteryWarning has a default, and it does nothing.
 */
package app.device;

import android.app.Activity;
import android.location.Location;

import app.math.DeviceInfoResult;
import app.math.MeasurementResult;

public interface DeviceCallbacks {

	Activity getActivity();
	void onBatteryLevel(int level);
	default void onBatteryWarning(int level) {}
	void onReadingsStarted();
	void onReadingsDone();
	void onReadingReceived(MeasurementResult result);
	void onLocationUpdate(Location location);
	void onDeviceInfo(DeviceInfoResult result);
	void onDeviceLost(String type, boolean connectionLost);
	void onConnectionResult(String type, boolean connected);
	void onSettingsChanged();
	void onConnectionLost();
}
