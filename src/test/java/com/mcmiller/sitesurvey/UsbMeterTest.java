/*
 * Robolectric tests that drive the main screen against a simulated meter plugged into a shadow USB
 * manager, and also check the meter's protocol parser and command queue directly. Each screen test
 * plugs the meter in, connects through the scan screen or an attach intent, then polls with await
 * until the screen or the meter's recorded state matches. The simulated meter records every
 * command it receives and takes its input, battery and answering behaviour from fields the test
 * sets before or during a run. Calibration records come from the local table via storeCalibration
 * or from a local calibration server whose address is put in CalibrationSync.baseUrl. Parser tests
 * set static state (OnOffGpsSync.settings, VoltTabParser.polyCoefficients) that stays set after
 * the test ends.
 */
package com.mcmiller.sitesurvey;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import ftdi.BlockBuffer;

import app.battery.CommandQueue;
import app.battery.RangeResult;
import app.battery.UsbDriver;
import app.battery.VoltTabParser;
import app.calibration.CalibrationDao;
import app.calibration.CalibrationData;
import app.calibration.CalibrationSync;
import app.math.BatteryResult;
import app.math.MeasurementResult;
import app.math.OnOffGpsSync;
import app.math.Result;
import app.device.DeviceManager;
import app.settings.SettingsFragment;

import com.pelsavik.android.mcmlibs.DeviceScanActivity;
import com.pelsavik.android.mcmlibs.SentinelService;
import com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner;
import com.pelsavik.android.mcmlibs.usb.UsbStateReceiver;
import com.pelsavik.android.tss.TSSActivity;
import com.pelsavik.android.tss.fragments.VoltmeterFragment;

import calibrationserver.CalibrationServer;

import ftdi.DataSink;
import ftdi.IoManager;

import meter.BluetoothMeterLink;
import meter.IbtvmMeter;
import meter.MeterUsbManager;
import meter.VoltTabMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import static com.mcmiller.sitesurvey.MeterTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The VoltTab meter on the tablet's USB port (FTDI), begun from the main screen behind the licence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeterUsbManager.class)
public class UsbMeterTest {
    private Application app;
    /**
     * Simulated meter: tests set its inputs (inputVolts, batteryVolts, answering, unanswered) and
     * read back what the app sent (commands, rangeCode, timerOn, timerTicks).
     */
    private VoltTabMeter meter;
    /**
     * Stays null until connect or attach plugs the meter in; tearDown unplugs it only while it is
     * set.
     */
    private UsbDevice device;
    private ActivityController<TSSActivity> controller;
    private TSSActivity activity;

    /**
     * Each test starts from a freshly created main screen with the service bound and the
     * permissions granted before the activity starts.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The ALGIZ RT8 tablet, whose VoltTab port is watched for attach and detach.
        ShadowBuild.setModel("ALGIZ_RT8");
        // ... where the main screen binds the tablet's sentinel service, as the system would.
        Intent sentinel = new Intent(app, SentinelService.class);
        // Without this binding the main screen's bind to the service would get no binder under
        // Robolectric.
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(sentinel.getComponent(),
                Robolectric.setupService(SentinelService.class).onBind(sentinel));
        // The scan screen also looks for Bluetooth meters (connect announces one), so these
        // permissions must be held before it opens.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Serial VT-1234 is the one the calibration lookups and the "VoltTab-1234" label depend
        // on.
        meter = new VoltTabMeter("VoltTab", "VT-1234", "2.13.22");
        controller = MainScreen.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Sessions are ended first so the meter is not pulled out from under a running connection.
        MeterTests.endSession();
        // Tests that unplug the meter themselves set device to null, so it is never unplugged
        // twice.
        if (device != null) {
            MeterUsbManager.unplug(app, device);
        }
    }

    private void storeCalibration(CalibrationData... records) {
        // Copied into a fresh ArrayList so insertAll gets a list it may change, not the fixed-size
        // view from Arrays.asList.
        CalibrationDao.insertAll(new ArrayList<>(Arrays.asList(records)));
    }

    /**
     * Plugs the meter back in after it was unplugged from a connected session: on the RT8 the
     * app acts on an attach only then (UsbStateReceiver.deviceDetached, set by that earlier detach).
     */
    private void attach() {
        device = MeterUsbManager.plugIn(app, meter, "/dev/bus/usb/001/002");
        // Set by hand because no earlier detach happened in this test; without it the attach
        // intent below would be ignored.
        UsbStateReceiver.deviceDetached = true;
        // Delivered as a new intent to the running activity, the way an attach reaches an activity
        // already on screen.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private String deviceLabel() {
        // Reads the text of the device button, which shows the connected meter's label.
        return ((TextView) activity.findViewById(R.id.btnDevice)).getText().toString();
    }

    /**
     * A first connect: with the meter plugged in, menu Connect Voltmeter lists it as "VoltTab"
     * beside the Bluetooth meters found, and choosing it connects.
     */
    private void connect() {
        device = MeterUsbManager.plugIn(app, meter, "/dev/bus/usb/001/002");
        DeviceScanActivity scan = MeterTests.openScan(activity).get();
        // A Bluetooth meter announced while the scan screen is open, so the list must hold both
        // kinds with the USB meter first.
        new BluetoothMeterLink(new IbtvmMeter("8123", "1.0.0"), "00:11:22:33:44:55", "MCM-iBTVM-8123").announce(app);
        // Lets the main looper deliver the announcement before the list is checked.
        MainScreen.idle();
        assertEquals(Arrays.asList("VoltTab", "MCM-iBTVM-8123"), scan.devices);
        MeterTests.choose(activity, scan, "VoltTab");
        // Connection is asynchronous; the label change is the sign that the connect finished.
        await("the meter's label", 10000, () -> "VoltTab-1234".equals(deviceLabel()));
    }

    /** The voltmeter's reading text as volts. */
    private double shownVolts() {
        return MeterTests.volts(readingText());
    }

    private void awaitReading(double volts) {
        // Tolerance is 1 % of the expected value: for 1.25 V the shown value must lie within
        // 0.0125 V of it.
        await("a reading of " + volts + " V", 10000, () -> Math.abs(shownVolts() - volts) < volts * 0.01);
    }

    @Test
    public void choosingTheMeterOnTheScanScreenConnectsItAndShowsItOnTheMainScreen() {
        connect();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageVT).getVisibility());
        // These three requests are what the app asks a newly connected meter; the order they
        // arrive in is not checked.
        await("the battery, unit and reference requests", 10000,
                () -> meter.commands.containsAll(Arrays.asList("BATT,REQ", "UNIT,REQ", "VREF,REQ")));
    }

    @Test
    public void aMeterThatDoesNotAnswerEndsInTheConnectFailureQuestion() {
        // The meter receives commands but sends no replies, so the connect has to give up by
        // itself.
        meter.answering = false;
        // attach rather than connect, because the scan screen's choose step waits for a label a
        // silent meter never brings.
        attach();
        await("the connect-failure question", 15000, () -> MeterTests.messagesShown(activity).contains(
                activity.getString(R.string.vmConnectFailed) + "\n\n" + activity.getString(R.string.pleaseDeviceConnected)));
    }

    @Test
    public void readingsFollowTheInputUntilTheScreenStops() {
        // A matching calibration is stored so the shown values equal the simulated input.
        storeCalibration(meter.calibrationRecord());
        meter.inputVolts = 1.25;
        connect();
        awaitReading(1.25);
        // Changed while readings run, to show the screen follows new samples without reconnecting.
        meter.inputVolts = 3.5;
        awaitReading(3.5);

        // Stopping the screen must also switch the meter's sampling timer off.
        controller.pause().stop();
        await("the meter's timer switched off", 5000, () -> !meter.timerOn);
    }

    @Test
    public void batteryLevelShowsOnTheMainScreenAndALowBatteryWarns() {
        meter.batteryVolts = 4.0;
        connect();
        // 4.0 V is 204/255 of the 5.0 V scale: (4.7 - (4.0 - 4.1) / -0.175) / 4.7 = 87 %.
        await("the battery text", 5000, () -> "87%".equals(((TextView) activity.findViewById(R.id.textBattery)).getText().toString()));
        // Called once here and its result dropped; only the call after the battery falls is
        // checked.
        MeterTests.messagesShown(activity);

        // Asked again every 100 samples while readings run: 3.2 V is 163/255, 3.196 V, 7 %.
        meter.batteryVolts = 3.2;
        await("the low-battery warning", 15000, () -> MeterTests.messagesShown(activity).contains("Warning: Low Battery (7%)."));
        // The battery text follows the new level, not only the warning.
        assertEquals("7%", ((TextView) activity.findViewById(R.id.textBattery)).getText().toString());
    }

    @Test
    public void rangeAndStyleChosenOnTheVoltmeterReachTheMeter() {
        storeCalibration(meter.calibrationRecord());
        meter.inputVolts = 30;
        connect();
        // 30 V is above the 5.7 V range a fresh connect starts on, so the reading shows OVER
        // rather than a number.
        await("30 V over the 5.7 V range", 10000, () -> "OVER".equals(readingText()));

        // "57 VDC 75 MOhm" is range 4, code '5'.
        choose(R.id.rosRange, 4);
        await("range code 5 at the meter", 10000, () -> meter.rangeCode == '5');
        // After the range change the same 30 V fits and reads as a number.
        awaitReading(30);

        choose(R.id.rosStyle, 1);
        // Style entry 1 sends a window of 00, which the meter stores as a filter window of 0.
        await("the filter window off", 5000, () -> meter.commands.contains("WIN,00"));
        assertEquals(0, meter.filterWindow);
    }

    @Test
    public void milliDisplayAndTheShuntFieldsOnTheVoltmeterWorkAsTheCodeComputesThem() {
        storeCalibration(meter.calibrationRecord());
        meter.inputVolts = 1.25;
        connect();
        // With the millivolt box ticked, as it is after connect, 1.25 V shows as 1250.0 mV; one
        // click switches to volts.
        await("1.25 V in millivolts", 10000, () -> "1250.0 mV".equals(readingText()));
        activity.findViewById(R.id.checkMilli).performClick();
        await("1.25 V in volts", 10000, () -> "1.250 V".equals(readingText()));

        // Shunt volts show in mV (no survey uses shunt units); the default shunt is 1 A / 1 mV.
        VoltmeterFragment voltmeter = activity.voltmeterFragment;
        SettingsTest.enter(voltmeter.shuntAmpsEdit, "50");
        // Multiplier is amps divided by volts of the shunt: 50 A over the default 1 mV is 50 /
        // 0.001 = 50000.
        assertEquals("50000", voltmeter.multiplierEdit.getText().toString());
        SettingsTest.enter(voltmeter.shuntMvEdit, "25");
        // 50 A over 25 mV is 50 / 0.025 = 2000.
        assertEquals("2000", voltmeter.multiplierEdit.getText().toString());
        SettingsTest.enter(voltmeter.multiplierEdit, "500");
        // Entering the multiplier rewrites amps and millivolts as 1 and 2, since 1 / 0.002 = 500.
        assertEquals("1", voltmeter.shuntAmpsEdit.getText().toString());
        assertEquals("2", voltmeter.shuntMvEdit.getText().toString());
        activity.findViewById(R.id.checkCalculated).performClick();
        assertTrue(activity.viewModel.unitSettings.calculated);
        assertEquals(500, activity.viewModel.unitSettings.shuntMultiplier, 0);
        // Ticking Calculated stores the multiplier and the shunt voltage in volts, 2 mV as 0.002.
        assertEquals(0.002, activity.viewModel.unitSettings.shuntVolts, 1e-12);
    }

    @Test
    public void onOffReadingsTakeTheirWindowFromTheCycleSetInTheSettings() {
        storeCalibration(meter.calibrationRecord());
        meter.inputVolts = 1.2;
        meter.offVolts = 0.4;
        // A 2000 ms cycle: 1500 ms at inputVolts and 500 ms at offVolts.
        meter.cycleOnMs = 1500;
        meter.cycleOffMs = 500;
        connect();
        // Before the cycle is entered in the settings the on value already shows the 1.2 V input.
        choose(R.id.rosStyle, 2); // On/Off min/max
        await("the on value", 10000, () -> "On: 1200.0 mV".equals(readingText()));

        shadowOf(activity).clickMenuItem(R.id.menu_AppSurveySettings);
        MainScreen.idle();
        SettingsFragment settings = activity.settingsFragment;
        // Current interruption must be ticked for the on and off time fields to apply.
        settings.currentInterruptionCheck.performClick();
        SettingsTest.enter(settings.onTimeEdit, "1500");
        SettingsTest.enter(settings.offTimeEdit, "500");
        // Each reading looks one cycle less 100 ms back, so once a cycle is buffered every one
        // holds both phases (the old 700/300 ms cycle looked only 900 ms back).
        MeterTests.sleep(2500);
        // For a further 2.5 s, about every 50 ms, each refreshed reading must still show both
        // values; one reading holding only one phase would break this.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            MainScreen.idle();
            assertEquals("On: 1200.0 mV", readingText());
            assertEquals("Off: 400.0 mV", secondaryText());
            MeterTests.sleep(50);
        }
    }

    private String secondaryText() {
        return activity.secondaryReadingText.getText().toString();
    }

    /** Picks an entry of one of the voltmeter's spinners; the choice is reported on the next layout. */
    private void choose(int spinnerId, int position) {
        ((RoundedOutlinedSpinner) activity.findViewById(spinnerId)).setSelection(position);
        // Advances the main looper 500 ms so the spinner's selection listener runs before the
        // caller checks the meter.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String readingText() {
        return activity.readingText.getText().toString();
    }

    @Test
    public void startingReadingsSetsAndStartsTheMetersTimerOnce() {
        connect();
        // The acknowledged commands go out on the queue's own thread: they are all answered once it is empty.
        await("the start of conversion", 10000, () -> meter.commands.contains("ADC,MODE,F")
                && DeviceManager.voltTabDevice.commandQueue.commands.isEmpty());
        // 50 ms in 0.07758 ms ticks is 645 = 0x285; each acknowledged command goes out once.
        assertEquals(0x285, meter.timerTicks);
        // Each command must be sent exactly once; a repeat after its acknowledgement would count
        // 2.
        assertEquals(1, meter.commands.stream().filter("TIM,SET,0285"::equals).count());
        assertEquals(1, meter.commands.stream().filter("TIM,ON"::equals).count());
        assertTrue(meter.timerOn);
    }

    @Test
    public void theNewestCalibrationForTheMetersSerialScalesTheReadings() {
        CalibrationData old = meter.calibrationRecord();
        // One day older than the others, so it is not the newest record for this serial.
        old.timestamp = new Date(System.currentTimeMillis() - 86_400_000L);
        // Each record here is altered so that only the unchanged newest one makes a 2.0 V input
        // read 2.0 V; the test relies on calibrationRecord giving separate objects.
        old.coefficients.get(1)[1] = 1;
        CalibrationData other = meter.calibrationRecord();
        // Same date as newest but another serial, so it must be passed over however new it is.
        other.serialNumber = "VT-9999";
        other.coefficients.get(1)[1] = 2;
        CalibrationData newest = meter.calibrationRecord();
        // Row ids run opposite to age, so choosing by lowest or highest id alone would not give
        // the newest record for the serial.
        newest.rowId = 1;
        other.rowId = 2;
        old.rowId = 3;
        storeCalibration(old, other, newest);
        meter.inputVolts = 2.0;
        connect();
        awaitReading(2.0);
    }

    @Test
    public void everyStartFetchesTheCalibrationServersRecordsAndSaysWhetherAnyChanged() throws Exception {
        CalibrationData record = meter.calibrationRecord();
        record.rowId = 7;
        // The server is closed at the end of the try block even when an assertion fails.
        try (CalibrationServer server = new CalibrationServer()) {
            assertStoredByTheNextStart(server, record);

            // A second start finds the same records as the first, so nothing changes and the
            // up-to-date notice follows.
            controller.pause().stop().start().resume();
            await("the up-to-date notice", 10000,
                    () -> "VoltTab calibrations are up-to-date".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void aServerRecordWithoutATimestampIsStoredToo() throws Exception {
        CalibrationData record = meter.calibrationRecord();
        record.rowId = 8;
        // A record whose timestamp is null must still be fetched, stored and read back equal.
        record.timestamp = null;
        try (CalibrationServer server = new CalibrationServer()) {
            assertStoredByTheNextStart(server, record);
        }
    }

    /** The server holds the record; the next start fetches it, says so, and stores it as it was. */
    private void assertStoredByTheNextStart(CalibrationServer server, CalibrationData record) throws Exception {
        server.store(record);
        // Set before the restart because the fetch happens when the screen starts.
        CalibrationSync.baseUrl = server.baseUrl();
        controller.pause().stop().start().resume();
        await("the calibrations-updated notice", 10000,
                () -> "VoltTab calibrations updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        CalibrationDao dao = new CalibrationDao();
        // The DAO's database is opened by hand here before loadById is called, and closed again
        // below.
        dao.database = dao.dbHelper.getReadableDatabase();
        // Equality of the whole record checks that every field, the timestamp included, came
        // through as the server held it.
        assertEquals(record, dao.loadById(record.rowId));
        dao.close();
    }

    @Test
    public void aMeterWithNoStoredCalibrationGetsItsRecordFromTheServer() throws Exception {
        // Nothing is stored locally here, so a correct 2.5 V reading can only come from the
        // server's record.
        try (CalibrationServer server = new CalibrationServer()) {
            server.store(meter.calibrationRecord());
            CalibrationSync.baseUrl = server.baseUrl();
            meter.inputVolts = 2.5;
            connect();
            awaitReading(2.5);
            // The server's list of calls is the failure message, showing which requests were made
            // instead.
            assertTrue(server.calls.toString(), server.calls.contains("/calibrations?serial=VT-1234"));
        }
    }

    @Test
    public void detachingTheMeterClosesTheConnection() {
        connect();
        MeterUsbManager.unplug(app, device);
        // The detach broadcast is sent by the test itself, after the shadow manager no longer
        // holds the device.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Already unplugged, so tearDown must not unplug it again.
        device = null;
        await("the closed-connection notice", 5000, () -> activity.getString(R.string.close_connection_to, "VoltTab")
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageVT).getVisibility());
    }

    @Test
    public void disconnectFromTheMenuStopsTheMeterAndClosesThePort() {
        connect();
        await("sampling at the meter", 10000, () -> meter.timerOn);
        // Held before disconnecting so its port can still be checked after the app lets go of it.
        UsbDriver driver = DeviceManager.voltTabDevice;
        // Only commands sent after this count mark the disconnect's own traffic.
        int before = meter.commands.size();
        shadowOf(activity).clickMenuItem(R.id.menu_Disconnect);
        await("the closed-connection notice", 5000, () -> activity.getString(R.string.close_connection_to, "VoltTab")
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageVT).getVisibility());
        await("the port closed", 5000, () -> driver.port == null);
        assertTrue(meter.commands.subList(before, meter.commands.size()).contains("TIM,OFF"));
        assertFalse("the meter's timer", meter.timerOn);
        int heard = meter.commands.size();
        // 600 ms with no new commands shows no keep-alive is sent once the port is closed.
        SystemClock.sleep(600);
        assertEquals("keep-alives after the port closed", heard, meter.commands.size());
    }

    // ---- rules of the VoltTab protocol the app rests on ----

    /** The measurement the parser reports for a frame (fed four times, the reporting interval at most). */
    private static MeasurementResult measured(VoltTabParser parser, byte[] frame) {
        // Stays null when no feed of the frame yields a measurement, which is how a rejected frame
        // shows.
        MeasurementResult last = null;
        for (int i = 0; i < 4; i++) {
            // Each pass feeds the whole frame in a new buffer; only MeasurementResults are kept,
            // the last one winning.
            for (Object r : parser.parseRecords(new BlockBuffer(frame))) {
                if (r instanceof MeasurementResult) {
                    last = (MeasurementResult) r;
                }
            }
        }
        return last;
    }

    private static Result reply(VoltTabParser parser, byte[] message) {
        ArrayList<?> results = parser.parseRecords(new BlockBuffer(message));
        // Only the first parsed result is returned; a message that yields nothing gives null.
        return results.isEmpty() ? null : (Result) results.get(0);
    }

    private static byte[] bytes(String text) {
        // ISO-8859-1 maps each char to one byte, so the protocol's ASCII text reaches the parser
        // byte for byte.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void sampleFramesDecodeToCalibratedVoltsMarkOverRangeAndSkipSamplesAlreadyRead() {
        VoltTabParser parser = new VoltTabParser();
        // Static settings shared with the rest of the app; range 2 stays set after this test.
        OnOffGpsSync.settings.range = 2;
        // The polynomial for this range comes from the meter's own calibration record, so 1.0 V
        // input decodes to 1.0 V within 0.001.
        VoltTabParser.polyCoefficients = meter.calibrationRecord().coefficients.get(1);
        meter.inputVolts = 1.0;
        assertEquals(1.0, measured(parser, meter.sampleFrame(500)).measuredValue, 0.001);
        meter.inputVolts = 7.0;
        // A 7.0 V input on range 2 gives exactly 1.1E23, the value the parser reports for an
        // over-range sample.
        assertEquals(1.1E23, measured(parser, meter.sampleFrame(500)).measuredValue, 0);
        byte[] alreadyRead = meter.sampleFrame(500);
        // This frame, altered at index 9, must give no measurement at all on any of the four
        // feeds.
        alreadyRead[9] = (byte) 0x80;
        assertNull(measured(parser, alreadyRead));
    }

    @Test
    public void batteryRepliesScaleByTheBatteryRangeOfTheMetersFirmware() {
        VoltTabParser parser = new VoltTabParser();
        byte[] battery = {'$', 'B', 'A', 'T', 'T', ',', (byte) 204, '\r', '\n'};
        // The parser keeps the version from the last UNIT reply and scales later battery replies
        // by it.
        reply(parser, bytes("$UNIT,VoltTab,VT-1234,2.13.21,B2,M8\r\n"));
        // With version 2.13.21 the same byte 204 reads as 100 %, against 87 % under 2.13.22 below.
        assertEquals(100, ((BatteryResult) reply(parser, battery)).level);
        reply(parser, bytes("$UNIT,VoltTab,VT-1234,2.13.22,B2,M8\r\n"));
        assertEquals(87, ((BatteryResult) reply(parser, battery)).level);
    }

    @Test
    public void rangeRepliesMapBackToTheRangeAndAnAckReleasesOnlyTheCommandItAnswers() {
        VoltTabParser parser = new VoltTabParser();
        // A range code maps back to a range index: '5' gives range 4 and 'A' gives range 10.
        assertEquals(4, ((RangeResult) reply(parser, bytes("$RANGE,5\r\n"))).range);
        assertEquals(10, ((RangeResult) reply(parser, bytes("$RANGE,A\r\n"))).range);

        CommandQueue queue = new CommandQueue();
        queue.commands.add(bytes("@RNG,5\r\n"));
        // An acknowledgement for another command leaves the queued range command in place.
        queue.onResponse(UsbDriver.CMD_TIM_OFF);
        assertEquals(1, queue.commands.size());
        queue.onResponse(UsbDriver.CMD_RNG);
        assertEquals(0, queue.commands.size());
    }

    @Test
    public void aCommandAnsweredOnlyOnItsThirdWriteLeavesTheNextOneItsFourWrites() {
        storeCalibration(meter.calibrationRecord());
        meter.inputVolts = 1.25;
        connect();
        awaitReading(1.25);
        CommandQueue queue = DeviceManager.voltTabDevice.commandQueue;
        // The busy meter leaves the first two TIM,OFF of a range change unanswered ...
        meter.unanswered.put("TIM,OFF", 2);
        choose(R.id.rosRange, 4);
        // The range change still completes: range 5 set, the timer back on and no command left in
        // the queue.
        await("range 5 set and every command answered", 10000, () -> meter.rangeCode == '5' && meter.timerOn && queue.commands.isEmpty());
        // ... and then two of Disconnect's.
        meter.unanswered.put("TIM,OFF", 2);
        shadowOf(activity).clickMenuItem(R.id.menu_Disconnect);
        // The timer still goes off, so the earlier retries did not use up the writes this command
        // gets.
        await("the meter's timer switched off", 5000, () -> !meter.timerOn);
    }

    @Test
    public void anAckIsMatchedByComparingAtEveryOffsetOfTheQueuedFrame() {
        CommandQueue queue = new CommandQueue();
        queue.commands.add(bytes("@RNG,5\r\n"));
        // Same prefix but a different argument is not a match, so the command stays queued.
        queue.onResponse(bytes("@RNG,0\r\n"));
        assertEquals(1, queue.commands.size());
        // The queued frame is cut to "@RNG", so CMD_RNG still has to match it for the command to
        // be removed.
        queue.commands.set(0, bytes("@RNG"));
        queue.onResponse(UsbDriver.CMD_RNG);
        assertEquals(0, queue.commands.size());
    }

    @Test
    public void demoModeHandsOnOnlyTheVoltageRecordItInserted() {
        // One-element array so the anonymous sink can write the handed length back to the test.
        int[] handed = {0};
        // No port is given; in demo mode the manager makes its own data instead of reading a
        // device.
        IoManager io = new IoManager(null, new DataSink() {
            @Override
            public void onNewData(byte[] data, int length) {
                handed[0] = length;
            }

            @Override
            public void onRunError(Exception e) {
            }
        });
        io.demoMode = true;
        io.processBuffers();
        // Only the 14 bytes of the inserted voltage record may reach the sink, not the full buffer
        // length.
        assertEquals(14, handed[0]);
    }

    private static org.robolectric.shadows.ShadowActivity shadowOf(TSSActivity a) {
        // Returns Robolectric's ShadowActivity, used here to click options-menu items.
        return org.robolectric.Shadows.shadowOf(a);
    }
}
