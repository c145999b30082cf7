/*
 * Static controller for one measuring device at a time, named by activeType: IBTVM or VADER over
 * Bluetooth, or VoltTab over USB. connect, connectVoltTab and reconnect open a link. If a device
 * is already active, they store nextType and disconnect, and onDisconnected then connects the next
 * one. IBTVM lines are parsed into Result objects for handleEvent, which tracks battery warnings,
 * the serial and reading state and forwards everything to callbacks. Three Retriers repeat the
 * start-reading, GPS and device-info commands on worker threads until handleEvent marks them
 * succeeded. The UI and worker threads share all state through public static fields.
 */
package app.device;

import android.content.IntentFilter;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.battery.UsbConnection;
import app.battery.UsbDriver;
import app.bluetooth.BluetoothHolder;
import app.bluetooth.IbtvmConnection;
import app.bluetooth.IbtvmSentenceParser;
import app.handler.DeviceHandler;
import app.math.BatteryResult;
import app.math.DeviceInfoResult;
import app.math.LocationResult;
import app.math.MeasurementResult;
import app.math.MeterSettings;
import app.math.OnOffGpsSync;
import app.math.Result;
import app.power.PowerPins;
import common.MeterProtocol;
import app.vader.VaderDevice;
import ftdi.FtdiInitializer;
import ftdi.KeepAliveThread;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

public final class DeviceManager {

	/**
	 * Created lazily by getInstance; its only instance state is settings, and everything else is
	 * static.
	 */
	public static DeviceManager instance = null;

	/**
	 * This is the same object as OnOffGpsSync.settings, so range, meter mode and cycle times
	 * written here are seen there too.
	 */
	public final MeterSettings settings = OnOffGpsSync.settings;

	/**
	 * ibtvmConnection and vaderDevice are built once at class load; connect only builds their
	 * Bluetooth links.
	 */
	public static final IbtvmConnection ibtvmConnection = new IbtvmConnection();
	public static String deviceId = null;
	public static String deviceKey = null;
	public static final DeviceHandler ibtvmHandler = new DeviceHandler(9);

	/**
	 * Both are replaced on each USB connect; closeVoltTab nulls the link but keeps the driver.
	 */
	public static UsbDriver voltTabDevice = null;
	public static UsbConnection voltTabLink = null;

	public static final VaderDevice vaderDevice = new VaderDevice();
	public static final DeviceHandler vaderHandler = new DeviceHandler(10);

	/**
	 * Must be set before connect, checkUsbPermission or any event arrives, because those call it
	 * without a null check.
	 */
	public static DeviceCallbacks callbacks = null;

	/**
	 * Set by disconnect, this makes onDisconnected report a switch rather than a loss and connect
	 * nextType; onDisconnected clears it at its end.
	 */
	public static boolean reconnecting = false;
	/**
	 * IBTVM, VADER or VoltTab; nearly every method branches on it, and null means no device is
	 * active.
	 */
	public static String activeType = null;
	public static String nextType = null;
	public static String deviceSerial = null;
	/**
	 * Set when the USB port fails to open; ActionProgressTask clears it and then polls it.
	 */
	public static boolean actionAborted;
	public static int acRate = 0;
	/**
	 * readingsStarted turns true on the first started measurement after startReadings;
	 * readingsStopped makes handleEvent drop measurements from stopReadings until the next
	 * startReadings.
	 */
	public static boolean readingsStarted = false;
	public static boolean readingsStopped = false;
	/**
	 * Each warning flag lets its battery warning fire once until the level rises above 25.
	 * firstBatteryLevel skips warnings for the first level reported, and connectUsb sets it again.
	 */
	public static boolean warningMid = false;
	public static boolean warningLow = false;
	public static boolean firstBatteryLevel = true;

	/**
	 * Each retrier stops early when handleEvent marks it succeeded: readings on the first
	 * measurement, GPS on a location, device info on its reply.
	 */
	public static final Retrier readingsRetrier = new Retrier(
			DeviceManager::attemptStartReadings, TaskRunner.readingsStartedTask, TaskRunner.readingsFailedTask);
	/**
	 * With no success or failure action, this only resends G2 at the Retrier defaults: every 2 s,
	 * up to 3 tries.
	 */
	public static final Retrier gpsRetrier = new Retrier(DeviceManager::requestGps, null, null);
	public static final Retrier deviceInfoRetrier;

	static {
		// Each try runs pollTask. A marked success runs connectedTask, and running out of tries
		// runs connectFailedTask.
		Retrier retrier = new Retrier(TaskRunner.pollTask, TaskRunner.connectedTask, TaskRunner.connectFailedTask);
		// deviceInfoRetrier tries every 500 ms, up to 5 times.
		retrier.retryDelay = 500;
		retrier.maxTries = 5;
		deviceInfoRetrier = retrier;
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public static void initialize() {
		getInstance();
	}

	/**
	 * Creates the single instance on first use; initialize only forces this early.
	 */
	public static DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
		}

		return instance;
	}

	public static void applySettings(int range, int acRate) {
		DeviceManager manager = DeviceManager.getInstance();
		// The checks and writes run under the settings lock, so concurrent calls apply one after
		// another.
		synchronized (manager.settings) {
			boolean rangeChanged = false;
			// Range indexes 0 to 10 are accepted, except 10 while IBTVM is active; anything else
			// leaves the setting unchanged.
			if (((range == 10 && DeviceManager.isIbtvm()) || (range < 0 || range >= 11))) {
				rangeChanged = false;
			} else if (manager.settings.range != range) {
				manager.settings.range = range;
				rangeChanged = true;
			}

			boolean acRateChanged = false;
			// Modes 0 to 4 are accepted. A changed acRate only triggers a refresh on IBTVM.
			if (((acRate < 0 || acRate >= 5))) {
				acRateChanged = false;
			} else if (DeviceManager.acRate != acRate) {
				DeviceManager.acRate = acRate;
				// Example: with acRate 1 stored on a VoltTab, a call with 3 stores 3, but
				// acRateChanged stays false, so only a range change can trigger a refresh.
				acRateChanged = isIbtvm();
			}

			if (!(rangeChanged || acRateChanged)) {
				return;
			}
			// Changes made while readings are off are only stored; the next start reads range and
			// acRate from here.
			if (readingsStarted) {
				refreshDevice();
			}
		}
	}

	public static int getRange() {
		return DeviceManager.getInstance().settings.range;
	}

	/**
	 * Indexes 0 to 5 are stored as meterMode and others are ignored. Only a VoltTab or VADER that
	 * is already reading is sent the new filter.
	 */
	public static void setRateLevel(int index) {
		if (index < 0 || index >= 6) {
			return;
		}
		DeviceManager.getInstance().settings.meterMode = index;

		if (readingsStarted && (isVoltTab() || isVader())) {

			// The filter window is compared before and after so listeners hear only of real changes.
			int previousWindow = getFilterWindow();

			(isVoltTab() ? voltTabDevice : vaderDevice).updateFilter(index);

			if (previousWindow != getFilterWindow()) {
				callbacks.onSettingsChanged();
			}
		}
	}

	public static int getRateLevel() {
		return DeviceManager.getInstance().settings.meterMode;
	}

	public static boolean isVoltTabReady() {
		return voltTabDevice != null && voltTabDevice.opened;
	}

	/**
	 * The flags are set even with no device active, so handleEvent drops measurements until
	 * startReadings clears readingsStopped.
	 */
	public static void stopReadings() {
		if (isIbtvm()) {
			ibtvmConnection.stopReadings();
		} else if (isVoltTab()) {
			if (voltTabDevice != null) voltTabDevice.stopReadings();
		} else if (isVader()) {
			vaderDevice.stopReadings();
		}
		readingsStopped = true;
		readingsStarted = false;
	}

	/**
	 * Without force, a call while readingsStarted is true does nothing. The flags are cleared
	 * here, before the worker starts, so handleEvent accepts the first measurement and marks
	 * readingsRetrier succeeded.
	 */
	public static void startReadings(boolean force) {
		Log.d("DATest", "DeviceAdapter.startReadings() called.");
		if (!isReading()) {
			// We need a valid connection
			return;
		}

		if (force || !readingsStarted) {
			readingsStarted = false;
			readingsStopped = false;

			new Thread(DeviceManager::runStartReadings).start();
		}
	}
	public static void setCycleTimes(int onMillis, int offMillis, int onDelay, int offDelay) {
		MeterSettings settings = DeviceManager.getInstance().settings;
		settings.onTimeMs = onMillis;
		settings.offTimeMs = offMillis;
		settings.onDelayMs = onDelay;
		settings.offDelayMs = offDelay;
	}

	/**
	 * The IBTVM flag is read under the connection's lock. With no active type this is false, which
	 * turns startReadings into a no-op.
	 */
	public static boolean isReading() {
		boolean isReading;

		if (isIbtvm()) {
			synchronized (ibtvmConnection) {
				isReading = ibtvmConnection.connected;
			}
		} else if (isVoltTab()) {
			isReading = isVoltTabReady();
		} else if (isVader()) {
			isReading = vaderDevice.connected;
		} else {
			isReading = false;
		}

		return isReading;
	}

	public static boolean isIbtvm() {
		return isIbtvmType(activeType);
	}

	public static boolean isVader() {
		return isVaderType(activeType);
	}

	public static boolean isVoltTab() {
		return isVoltTabType(activeType);
	}

	public static boolean isIbtvmDevice(String type) {
		return isIbtvmType(type);
	}

	public static boolean isVaderDevice(String type) {
		return isVaderType(type);
	}

	public static boolean isVoltTabDevice(String type) {
		return isVoltTabType(type);
	}

	/**
	 * equals on the literal makes a null type give false, and the match is case-sensitive.
	 */
	public static boolean isIbtvmType(String type) {
		return "IBTVM".equals(type);
	}

	public static boolean isVaderType(String type) {
		return "VADER".equals(type);
	}

	public static boolean isVoltTabType(String type) {
		return "VoltTab".equals(type);
	}

	/**
	 * A null id or key falls back to the pair stored in preferences. An id containing VADER
	 * selects VADER, and any other id selects IBTVM. If a device is active, the new id and key are
	 * stored first, then disconnect runs, and onDisconnected calls connect again with them.
	 */
	public static void connect(String id, String key) {
		if (id == null || key == null) {
			reconnectSaved();
			return;
		}

		DeviceManager.deviceId = id;
		DeviceManager.deviceKey = key;

		boolean isVader = id.contains("VADER");
		String nextType = isVader ? "VADER" : "IBTVM";

		if (activeType != null) {
			DeviceManager.nextType = nextType;
			disconnect();
		} else {

			String message = MyApplication.getResString(R.string.connecting) + " "
					+ MyApplication.getResString(R.string.connecting_to) + " " + id;
			callbacks.getActivity().runOnUiThread(new DelayedTask(message, 1));

			if (isVader) {
				VaderDevice device = vaderDevice;
				DeviceHandler handler = vaderHandler;

				boolean ready = false;
				// The Bluetooth link is built once per device object. initialized stays false if
				// the adapter is off and cannot be enabled, or if it throws, so the next connect
				// builds the link again.
				if (!device.initialized) {
					device.connection = new BluetoothHolder(50, device.lineEnding,
							device::onLine, handler);
					try {
						ready = (BluetoothHolder.adapter.isEnabled() ||
								BluetoothHolder.adapter.enable());
					} catch (Exception ignored) {}
					device.initialized = ready;
				}
			} else {
				IbtvmConnection ibtvm = ibtvmConnection;
				DeviceHandler handler = ibtvmHandler;

				boolean ready = false;
				if (!ibtvm.initialized) {
					ibtvm.connection = new BluetoothHolder(300, ibtvm.lineEnding,
							DeviceManager::onIbtvmLine, handler);

					try {
						ready = (BluetoothHolder.adapter.isEnabled() ||
								BluetoothHolder.adapter.enable());
					} catch (Exception ignored) {}
					ibtvm.initialized = ready;
				}
			}

			// The connection itself is made on a worker thread, so this method returns before the
			// result is known.
			new Thread(new ConnectTask(isVader, nextType, id, key)).start();
		}
	}

	/**
	 * Like connect, this closes any active device first and lets onDisconnected start the VoltTab
	 * connection.
	 */
	public static void connectVoltTab() {
		Log.d("DATest", "DeviceAdapter.ConnectToVoltTab() called.");
		if (activeType != null) {
			DeviceManager.nextType = "VoltTab";
			disconnect();
		} else {
			startUsbInterface();
		}
	}

	/**
	 * The preference holds id and key separated by the first comma. For example, "VADER-01,abc"
	 * gives id "VADER-01" and key "abc"; with no comma, both become empty strings.
	 */
	public static void reconnectSaved() {
		String id;
		String key;

		String idKey = app.prefs.PrefStore.getString("pref1201");
		int delim;
		if (idKey == null || ((delim = idKey.indexOf(",")) < 0)) {
			id = "";
		} else {
			id = idKey.substring(0, delim);
		}
		if (id != null) {
			DeviceManager.deviceId = id;
			idKey = app.prefs.PrefStore.getString("pref1201");
			if (idKey == null || (delim = idKey.indexOf(",")) < 0) {
				key = "";
			} else {
				key = idKey.substring(delim + 1);
			}
			DeviceManager.deviceKey = key;
			if (key != null) {
				connect(DeviceManager.deviceId, DeviceManager.deviceKey);
				return;
			}
		}

		callbacks.onConnectionResult("IBTVM", false);
	}

	/**
	 * IBTVM only resends its range and rate commands on a worker thread, while VoltTab and VADER
	 * restart readings through readingsRetrier.
	 */
	public static void refreshDevice() {
		if (isIbtvm()) {
			new Thread(DeviceManager::startIbtvmReadings).start();
		} else if (isVoltTab() || isVader()) {
			startReadings(true);
		}
	}

	/**
	 * With nothing active, USB is tried first, and the saved Bluetooth device is tried only if no
	 * FTDI device is found. Otherwise the active type is reopened through the
	 * disconnect-then-connect path.
	 */
	public static void reconnect() {
		Log.d("DATest", "DeviceAdapter.reconnectDevice() called.");
		if (activeType == null) {
			if (!startUsbInterface()) {
				reconnectSaved();
			}
		} else if (isIbtvm() || isVader()) {
			connect(deviceId, deviceKey);
		} else if (isVoltTab()) {
			connectVoltTab();
		}
	}

	/**
	 * Switches the power pins on and looks for an FTDI device. If one is found it goes on to the
	 * permission check; if not, or on an exception, the pins are switched off again. Returns
	 * whether a device was found.
	 */
	public static boolean startUsbInterface() {
		Log.d("DATest", "DeviceAdapter.StartUsbInterface() called.");
		boolean status = false;
		try {
			FtdiInitializer.found = false;
			try {
				PowerPins.instance.setMode(2);
				Log.d("l", "Pins On");
			} catch (Exception ee){}
			status = FtdiInitializer.initialize(callbacks.getActivity());
			if (!status) {
				turnPinsOff();
			} else {
				checkUsbPermission();
			}
		} catch (Exception e) {
			Log.e("l", "StartUsbInterface ERROR: " + e.getMessage());
		}
		if (!status)
			turnPinsOff();
		return status;
	}

	/**
	 * When permission is already granted, this shows the connecting message and runs connectUsb on
	 * a worker thread.
	 */
	public static void checkUsbPermission() {
		Log.d("DATest", "DeviceAdapter.VTCheckPermissionAndConnect() called.");
		boolean status = ftdi.UsbPermissionReceiver.granted;
		Log.d("l", "USB device connected...permission="+status);

		if(status) {
			callbacks.getActivity().runOnUiThread(
					new DelayedTask(MyApplication.getResString(R.string.connecting) + " "
							+ MyApplication.getResString(R.string.connecting_to) + " VoltTab", 1)
			);
			new Thread(DeviceManager::connectUsb).start();
		} else {
			// Wait for the permission broadcast; the receiver calls back here once it is granted.
			UsbPermissionReceiver mUsbReceiver = new UsbPermissionReceiver();
			IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
			ContextCompat.registerReceiver(MyApplication.getAppContext(), mUsbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	/**
	 * The close workers call this after a link closes. callbacks are told connectionLost is true
	 * only when disconnect did not cause the close. When switching devices, the pins go off unless
	 * the next device is a VoltTab, and nextType is cleared once the next connect has started.
	 */
	public static void onDisconnected(String type) {
		Log.d("DATest", "DeviceAdapter.disconnected() called.");
		stopReadings();

		callbacks.onDeviceLost(type, !reconnecting);
		activeType = null;
		deviceSerial = null;
		if (reconnecting) {
			String nextType = DeviceManager.nextType;
			if (!isVoltTabType(nextType)) {
				turnPinsOff();
			}
			Log.d("DATest", "DeviceAdapter.ConnectToNextDevice() called.");
			Log.d("DATest", "DeviceAdapter.ConnectToNextDevice() called.");
			if (isIbtvmType(nextType) || isVaderType(nextType)) {
				connect(deviceId, deviceKey);
			} else if (isVoltTabType(nextType)) {
				connectVoltTab();
			}
			DeviceManager.nextType = null;
		}
		reconnecting = false;
	}

	/**
	 * Sets reconnecting and closes the active link; with no active device nothing happens. For
	 * IBTVM, the GPS-off write and close happen on the calling thread, which blocks for 500 ms.
	 */
	public static void disconnect() {
		Log.d("DATest", "DeviceAdapter.disconnect() called.");
		if (isIbtvm()) {
			reconnecting = true;
			IbtvmConnection ibtvm = ibtvmConnection;
			ibtvm.stopReadings();
			Log.d("h", "stopGPS");
			if (!ibtvm.gpsOn) {
				Log.d("h" + "stopGPS", "stop action called when unstarted");
			}
			// Stop GPS: send "G0", then close the connection after a short delay
			try {
				BluetoothHolder connection = ibtvm.connection;
				if (connection != null && ibtvm.connected) {
					connection.write(MeterProtocol.encodeCommand("G0"));
					Thread.sleep(500);
					ibtvm.connection.close();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ibtvm.gpsOn = false;
			if (reconnecting) {
				new Thread(DeviceManager::closeIbtvm).start();
			}
		} else if (isVoltTab()) {
			reconnecting = true;
			Log.d("DATest", "DeviceAdapter.CloseVTConnection() called.");
			new Thread(DeviceManager::closeVoltTab).start();
			// DelayedTask kind 0 receives the old type. activeType and deviceSerial are cleared
			// here, not in onDisconnected.
			if (reconnecting) {
				new Thread(new DelayedTask(activeType, 0)).start();
				activeType = null;
				deviceSerial = null;
			}
		} else if (isVader()) {
			reconnecting = true;
			vaderDevice.stopReadings();
			if (reconnecting) {
				new Thread(DeviceManager::closeVader).start();
			}
		}
	}

	/**
	 * Both VADER and VoltTab read the static UsbDriver.filterWindow. IBTVM, or no device, gives
	 * -1.
	 */
	public static int getFilterWindow() {
		int status;
		if (isVader()) {
			status = UsbDriver.filterWindow;
		} else if (isVoltTab() && voltTabDevice != null) {
			status = UsbDriver.filterWindow;
		} else {
			status = -1;
		}

		return status;
	}

	public static void setFilterWindow(int value) {
		int previousWindow = getFilterWindow();
		if (isVoltTabReady()) {
			voltTabDevice.setFilterWindow(value);
		}
		if (isVader()) {
			vaderDevice.setFilterWindow(value);
		}
		if (previousWindow != getFilterWindow()) {
			callbacks.onSettingsChanged();
		}
	}

	/**
	 * Returns null when no device is active.
	 */
	public static String getDeviceLabel() {
		String deviceName = null;
		if (isIbtvm() || isVader()) {
			deviceName = deviceId;
		} else if (isVoltTab()) {
			if ("VoltTab".equals(activeType) && deviceSerial != null) {
				deviceName = "VoltTab" + "-" + deviceSerial;
			} else {
				deviceName = "VoltTab";
			}
		}

		return deviceName;
	}

	/**
	 * VoltTab and VADER get the full range names; IBTVM, or no device, gets the short list.
	 */
	public static String[] getOptionNames() {
		if (isVoltTab() || isVader()) {
			return MeterSettings.rangeNames;
		} else {
			return MeterSettings.rangeNamesShort;
		}
	}

	public static void ensureConnected() {
		if (isVoltTab()) {
		} else if (isVader()) {
		}
	}

	public static void turnPinsOff() {
		// Switch the power pins off
		try {
			PowerPins.instance.setMode(1);
			Log.d("l", "Pins Off");
		} catch (Exception ew) {}
	}

	/**
	 * Runs initIbtvm on a worker thread because its GPS retrier waits between tries.
	 */
	public static void resetDevice() {
		new Thread(DeviceManager::initIbtvm).start();
	}

	/**
	 * USB connect worker, once permission is granted: opens the FTDI port with its USB
	 * link and keep-alive, then asks the meter for battery, unit and references until a $UNIT
	 * reply arrives (deviceInfoRetrier reports the connect result).
	 */
	public static void connectUsb() {
		UsbDriver driver = new UsbDriver();
		UsbConnection link = new UsbConnection(driver);
		driver.listener = link.flushTask;
		driver.initialize();
		voltTabDevice = driver;
		voltTabLink = link;
		driver.startDevice();
		// If the port fails to open, actionAborted ends the progress task early and failure is
		// reported.
		if (!driver.opened) {
			turnPinsOff();
			actionAborted = true;
			callbacks.onConnectionResult("VoltTab", false);
			return;
		}
		link.thread = new KeepAliveThread(link);
		link.thread.start();
		// Battery warning state is reset for each connection, so the new meter's first level
		// raises no warning.
		firstBatteryLevel = true;
		warningLow = false;
		warningMid = false;
		// activeType must be set before the retrier runs: handleEvent marks deviceInfoRetrier
		// succeeded only while isVoltTab or isVader holds.
		activeType = "VoltTab";
		deviceInfoRetrier.runWithRetries();
	}

	/**
	 * Start-readings worker: tells the screen, then sends the start commands until the first
	 * measurement arrives.
	 */
	public static void runStartReadings() {
		callbacks.onReadingsStarted();
		readingsRetrier.runWithRetries();
	}

	/** One try of readingsRetrier: the start commands of the active device. */
	public static void attemptStartReadings() {
		// range is read on every try, so a change made between tries goes out with the next one.
		int range = getInstance().settings.range;
		if (isIbtvm()) {
			startIbtvmReadings();
		} else if (isVoltTab()) {
			if (voltTabDevice != null) voltTabDevice.startReadings(range);
		} else if (isVader()) {
			vaderDevice.startReadings(range);
		}
	}

	/** iBTVM: selects the range, then starts sampling at the link's period and the AC rate. */
	public static void startIbtvmReadings() {
		IbtvmConnection ibtvm = ibtvmConnection;
		BluetoothHolder connection = ibtvm.connection;
		if (connection == null || !ibtvm.connected) return;
		OnOffGpsSync.callCount = 0;
		// The sample period is fixed at 300 ms and sent with acRate. For example, range 4 and
		// acRate 2 send R1,4 and then I,300,2.
		connection.sampleTime = 300;
		connection.write(MeterProtocol.encodeCommand("R1," + getInstance().settings.range));
		connection.write(MeterProtocol.encodeCommand("I," + connection.sampleTime + "," + acRate));
		ibtvm.started = true;
	}

	/** iBTVM after connecting: asks for its status, then turns its GPS on until a fix arrives. */
	public static void initIbtvm() {
		if (!isIbtvm() || ibtvmConnection.connection == null || !ibtvmConnection.connected) return;
		ibtvmConnection.connection.write(MeterProtocol.encodeCommand("S"));
		gpsRetrier.runWithRetries();
	}

	/** One try of gpsRetrier: iBTVM GPS on. */
	public static void requestGps() {
		BluetoothHolder connection = ibtvmConnection.connection;
		// gpsOn is set only when the write reports success.
		if (connection != null && ibtvmConnection.connected
				&& connection.write(MeterProtocol.encodeCommand("G2"))) {
			ibtvmConnection.gpsOn = true;
		}
	}

	/** One line from the iBTVM link: its results go the same way as the VoltTab's. */
	public static void onIbtvmLine(byte[] line) {
		// ISO-8859-1 maps each byte to exactly one char, so decoding never drops or rejects a
		// byte.
		ArrayList<Result> results = IbtvmSentenceParser.parseStatement(new String(line, StandardCharsets.ISO_8859_1));
		if (results == null) return;
		for (Result result : results) {
			if (result != null) handleEvent(result);
		}
	}

	public static void closeIbtvm() {
		// onDisconnected runs even when no connection was ever built.
		if (ibtvmConnection.connection != null) ibtvmConnection.disconnect();
		onDisconnected("IBTVM");
	}

	/**
	 * Stops the meter's timer, then closes its port. The link is taken first, so DelayedTask kind 0,
	 * started beside this, finds none to close: the port stays open until the meter has answered
	 * TIM,OFF or its retries have run out.
	 */
	public static void closeVoltTab() {
		UsbConnection link = voltTabLink;
		voltTabLink = null;
		UsbDriver device = voltTabDevice;
		if (device != null) {
			device.stopReadings();
			// No timeout here: the loop ends only when the queue's running flag clears, checked
			// every 10 ms under the queue's lock.
			while (true) {
				synchronized (device.commandQueue) {
					if (!device.commandQueue.running) break;
				}
				SystemClock.sleep(10);
			}
		}
		if (link != null) link.terminateConnection();
	}

	public static void closeVader() {
		try {
			// closeVader runs after disconnect's stopReadings, and close follows 500 ms later.
			Thread.sleep(500);
		} catch (InterruptedException ignored) {}
		vaderDevice.close();
		onDisconnected("VADER");
	}

	/**
	 * Dispatches on result.type: 0 is battery, 1 is location, 2 is measurement and 3 is device
	 * info; other types are dropped.
	 */
	public static void handleEvent(Result result) {
		switch (result.type) {
		case 0:
			int level = ((BatteryResult)result).level;
			callbacks.onBatteryLevel(level);
			if (firstBatteryLevel) {
				firstBatteryLevel = false;
			} else if (!isIbtvm()) {
				// No battery warnings for IBTVM. Levels 6 to 10 warn once as mid, and 0 to 5 warn
				// once as low and switch VoltTab pins off. For example, 9 then 8 warns once; a
				// later 30 clears both flags, but 20 clears neither.
				final int HIGH_WARNING = 11, LOW_WARNING = 6, OKAY_LEVEL = 25;
				if (level < LOW_WARNING) {
					if (!warningLow) {
						callbacks.onBatteryWarning(level);
						warningLow = true;

						if (isVoltTab()) {
							turnPinsOff();
						}
					}
				} else if (level < HIGH_WARNING) {
					if (!warningMid) {
						callbacks.onBatteryWarning(level);
						warningMid = true;
					}
				} else if ((warningLow || warningMid) & (level > OKAY_LEVEL)) {
					warningLow = false;
					warningMid = false;
				}
			}
			break;

		case 1:
			// Any location counts as GPS success, whichever device sent it.
			gpsRetrier.markSucceeded();
			LocationResult locationResult = (LocationResult)result;
			Location location = locationResult.location;
			if (isIbtvm()) {
				// Serial numbers 8000-8999 mark a VoltTab-W, whose locations get their own provider
				boolean isVoltTabW = false;
				try {
					// A null or non-numeric deviceSerial throws here and leaves the provider
					// unchanged.
					int serial = Integer.parseInt(deviceSerial);
					if (serial >= 8000 && serial < 9000) {
						isVoltTabW = true;
					}
				} catch (Exception ignored) {}
				if (isVoltTabW) {
					location.setProvider("VoltTab-W");
				}
			}
			callbacks.onLocationUpdate(locationResult.location);
			break;

		case 3:
			DeviceInfoResult deviceInfoResult = (DeviceInfoResult)result;
			if (isVoltTab() || isVader()) {
				// The serial becomes deviceSerial, which getDeviceLabel shows, for example
				// "VoltTab-1234".
				deviceSerial = deviceInfoResult.serial;
				deviceInfoRetrier.markSucceeded();
			}
			callbacks.onDeviceInfo(deviceInfoResult);
			break;

		case 2:
			MeasurementResult measurementResult = (MeasurementResult)result;
			// Measurements are ignored after stopReadings until startReadings clears
			// readingsStopped. The first started measurement ends readingsRetrier's tries.
			if (!readingsStopped && measurementResult.started) {
				if (!readingsStarted) {
					DeviceManager.readingsStarted = true;
					readingsRetrier.markSucceeded();
				}
				callbacks.onReadingReceived(measurementResult);
			}

			// cancelled and failed are checked even for measurements dropped above, so
			// readingsStopped never hides the end or a loss.
			if (measurementResult.cancelled) {
				callbacks.onReadingsDone();
			}

			if (measurementResult.failed) {
				callbacks.onConnectionLost();
			}
			break;
		}
	}
}
