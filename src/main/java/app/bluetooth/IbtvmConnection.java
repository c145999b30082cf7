package app.bluetooth;

import android.util.Log;

import app.math.OnOffGpsSync;
import common.MeterProtocol;

import java.util.Objects;

/**
 * Holds the Bluetooth connection to an iBTVM device.
 */
public final class IbtvmConnection {
	/**
	 * CR LF line ending.
	 */
	public final byte[] lineEnding = {13, 10};
	public final Object lock = new Object();

	/**
	 * The connection.
	 */
	public BluetoothHolder connection = null;

	public String deviceName = "";

	/**
	 * Cached state of the connection.
	 */
	public boolean initialized = false;
	public boolean connected = false;
	public boolean started = false;
	public boolean gpsOn = false;

	/**
	 * Sends the stop commands to the iBTVM device and clears the started flag.
	 */
	public final void stopReadings() {
		Log.d("h", "StopReadings");

		// Resets the count so that detection stays off for the next 30 samples after a restart.
		OnOffGpsSync.callCount = 0;
		
		if (!started) {
			Log.d("h", "StopReadings...stop action called when unstarted");
		}

		try {
			if ((connection != null) && connected) {

				connection.sampleTime = 0;

				// Both stop commands are written, followed by a 500 ms pause, before the
				// connection is stopped.
				connection.write(MeterProtocol.encodeCommand("I,0,0"));
				connection.write(MeterProtocol.encodeCommand("X"));
				Thread.sleep(500);
				connection.stop();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		// started is cleared only while connected. After a drop, it stays true.
		resetStarted();
	}

	/**
	 * Disconnects the Bluetooth connection if it is connected.
	 */
	public final synchronized void disconnect() {
		synchronized (lock) {
			// Throws if no connection was ever set. Both the object monitor and lock are held.
			Objects.requireNonNull(connection);

			if (!initialized) {
				Log.w("h", "BT disconnect action before initialize");
			}
			if (connected) {
				connection.disconnect();
				connected = false;
			}
			Log.v("h", "BT Disconnected");
		}
	}

	/**
	 * Clears the started flag while connected.
	 */
	public final synchronized void resetStarted() {

		if (!started) {
			return;
		}
		if (!connected) {
			return;
		}

		started = false;

	}
}
