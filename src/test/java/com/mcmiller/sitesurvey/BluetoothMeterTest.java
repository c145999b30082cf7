/*
 * Robolectric tests that drive two fake Bluetooth meters through the real scan screen and main
 * screen, plus direct checks of the sentence parser. setUp grants the Bluetooth and location
 * permissions and enables the shadow adapter before the main screen starts, then builds each fake
 * meter with a link at a fixed address. The tests announce the links during a scan, power a meter
 * on and pick it by name, then poll the main screen's views with await until readings, labels or
 * messages appear. tearDown ends the shared session and closes both links, so no connection
 * carries into the next test.
 */
package com.mcmiller.sitesurvey;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.bluetooth.IbtvmSentenceParser;
import app.calibration.CalibrationDao;
import app.math.BatteryResult;
import app.math.DeviceInfoResult;
import app.math.MeasurementResult;
import app.math.Result;

import com.pelsavik.android.mcmlibs.DeviceScanActivity;
import com.pelsavik.android.tss.TSSActivity;

import meter.BluetoothMeterLink;
import meter.IbtvmMeter;
import meter.VoltTabMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static com.mcmiller.sitesurvey.MeterTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth meters (iBTVM, VADER): scan, connect, readings, battery, disconnect, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMeterTest {
    /**
     * The fixed addresses let tests match a scanned device to the returned Address extra, and they
     * differ so the two meters stay apart in the scan.
     */
    private static final String IBTVM_ADDRESS = "00:11:22:33:44:55";
    private static final String VADER_ADDRESS = "00:11:22:33:44:66";

    private Application app;
    private IbtvmMeter ibtvm;
    private VoltTabMeter vader;
    private BluetoothMeterLink ibtvmLink;
    private BluetoothMeterLink vaderLink;
    private TSSActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ibtvm = new IbtvmMeter("8123", "1.0.0");
        ibtvmLink = new BluetoothMeterLink(ibtvm, IBTVM_ADDRESS, "MCM-iBTVM-8123");
        vader = new VoltTabMeter("VADER", "VD-0042", "2.13.22");
        vaderLink = new BluetoothMeterLink(vader, VADER_ADDRESS, "MCM-VADER-0042");
        activity = MainScreen.start().get();
    }

    @After
    public void tearDown() {
        MeterTests.endSession();
        ibtvmLink.close();
        vaderLink.close();
    }

    /** menu_Reconnect opens the scan screen; both meters answer the discovery. */
    private ActivityController<DeviceScanActivity> openScan() {
        ActivityController<DeviceScanActivity> scan = startScanScreen();
        ibtvmLink.announce(app);
        vaderLink.announce(app);
        // A third device at its own address with a name that is not a meter's; the scan-list test
        // expects only the two meter names, so this announcement checks that other devices are
        // left out.
        new BluetoothMeterLink(new IbtvmMeter("1", "1"), "00:11:22:33:44:77", "Someone's headset").announce(app);
        // Lets the queued discovery broadcasts reach the scan screen before it is handed back.
        MainScreen.idle();
        return scan;
    }

    private ActivityController<DeviceScanActivity> startScanScreen() {
        return MeterTests.openScan(activity);
    }

    /** Chooses the meter on the scan screen and hands the choice back to the main screen. */
    private void choose(String name) throws Exception {
        // Each call opens a fresh scan, so every choice goes through discovery again.
        MeterTests.choose(activity, openScan().get(), name);
    }

    private void connectIbtvm() throws Exception {
        // The meter is powered before it is chosen, so it is already on when the main screen tries
        // to connect.
        ibtvmLink.powerOn();
        choose("MCM-iBTVM-8123");
        // Polls for up to 10 s until the device button shows the meter's name, which the tests
        // take as connected.
        await("the iBTVM's label", 10000, () -> "MCM-iBTVM-8123".equals(text(R.id.btnDevice)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private double shownVolts() {
        return MeterTests.volts(text(R.id.txtVolts1));
    }

    private void awaitReading(double volts) {
        // Passes within 1 % of the expected value, so for 1.25 V the shown value must lie within
        // 0.0125 V; the bound is strict, so an expected 0 V could never pass.
        await("a reading of " + volts + " V", 10000, () -> Math.abs(shownVolts() - volts) < volts * 0.01);
    }

    @Test
    public void theScanListsTheMetersAndATapReturnsTheChoice() {
        DeviceScanActivity scan = openScan().get();
        // The exact list, in announcement order, with the headset absent.
        assertEquals(Arrays.asList("MCM-iBTVM-8123", "MCM-VADER-0042"), scan.devices);

        // Once discovery ends and the broadcast is handled, the scan button comes back and the
        // progress bar hides.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        MainScreen.idle();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.btnScan).getVisibility());
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.deviceScanProgressBar).getVisibility());

        MeterTests.row(scan, "MCM-VADER-0042").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent choice = shadowOf(scan).getResultIntent();
        assertEquals("MCM-VADER-0042", choice.getStringExtra("Name"));
        assertEquals(VADER_ADDRESS, choice.getStringExtra("Address"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aTapStillReturnsTheChoiceWhenAnotherListedMeterNoLongerGivesItsName() {
        DeviceScanActivity scan = openScan().get();
        // Clears the name of the other listed meter after discovery, so a tap on the second
        // meter's row must not depend on reading every device's name.
        for (BluetoothDevice device : scan.foundDevices) {
            if (IBTVM_ADDRESS.equals(device.getAddress())) {
                shadowOf(device).setName(null);
            }
        }
        MeterTests.row(scan, "MCM-VADER-0042").performClick();
        assertEquals(VADER_ADDRESS, shadowOf(scan).getResultIntent().getStringExtra("Address"));
    }

    @Test
    public void withBluetoothOffTheScanSwitchesItOnAndDiscoversOnceItIsOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is off before the scan screen starts: opening the screen turns Bluetooth on,
        // but discovery waits for the STATE_ON broadcast.
        shadowOf(adapter).setEnabled(false);
        startScanScreen();
        assertTrue(adapter.isEnabled());
        assertFalse(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        MainScreen.idle();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void choosingTheIbtvmConnectsItAndItsGpsFixArrives() throws Exception {
        connectIbtvm();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageBT).getVisibility());
        await("the GPS icon", 5000, () -> activity.findViewById(R.id.imageGPS).getVisibility() == View.VISIBLE);
        // containsAll ignores order and any other commands the app sent while connecting.
        assertTrue(ibtvm.commands.containsAll(Arrays.asList("S", "G2")));
    }

    @Test
    public void ibtvmReadingsAndBatteryReachTheMainScreen() throws Exception {
        // Set before connecting, so the first reports already carry these values.
        ibtvm.batteryVolts = 3.9;
        ibtvm.inputVolts = 1.25;
        connectIbtvm();
        awaitReading(1.25);
        // Changing the input while connected checks that readings keep arriving, not just the
        // first one.
        ibtvm.inputVolts = 3.5;
        awaitReading(3.5);
        // (3.9 V - 2.5 V) / 1.7 V = 82 %
        await("the battery text", 5000, () -> "82%".equals(text(R.id.textBattery)));
    }

    @Test
    public void disconnectSendsTheStopCommands() throws Exception {
        connectIbtvm();
        // Waits until sampling runs, so the disconnect has a running period to stop.
        await("sampling at the meter", 10000, () -> ibtvm.samplePeriodMs > 0);
        shadowOf(activity).clickMenuItem(R.id.menu_Disconnect);
        // All three stop commands may come in any order, and afterwards the sample period is back
        // to 0.
        await("the stop commands", 5000, () -> ibtvm.commands.containsAll(Arrays.asList("I,0,0", "X", "G0")));
        assertEquals(0, ibtvm.samplePeriodMs);
        // The toast must be close_connection_to filled with IBTVM; String.valueOf turns a missing
        // toast into "null", so the comparison fails instead of throwing.
        await("the closed-connection notice", 5000, () -> activity.getString(R.string.close_connection_to, "IBTVM")
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aMeterSwitchedOffEndsInTheReconnectQuestion() throws Exception {
        connectIbtvm();
        // Called once before the link closes; only the messages read after the close are checked.
        MeterTests.messagesShown(activity);
        ibtvmLink.close();
        // The expected message is the two strings joined by a blank line.
        await("the lost-connection question", 10000, () -> MeterTests.messagesShown(activity).contains(
                activity.getString(R.string.vmConnectLost) + "\n\n" + activity.getString(R.string.pleaseDeviceOn)));
    }

    @Test
    public void aVaderMeterGivesReadingsLikeTheUsbMeter() throws Exception {
        // The meter's calibration record is stored, in a mutable list, before the meter connects.
        CalibrationDao.insertAll(new ArrayList<>(Arrays.asList(vader.calibrationRecord())));
        vader.inputVolts = 2.5;
        vaderLink.powerOn();
        choose("MCM-VADER-0042");
        await("the VADER's label", 10000, () -> "MCM-VADER-0042".equals(text(R.id.btnDevice)));
        awaitReading(2.5);
        vader.inputVolts = 1.5;
        awaitReading(1.5);
    }

    // ---- rules of the iBTVM sentences the app rests on ----

    private static double measured(String sentence) {
        MeasurementResult last = null;
        for (int i = 0; i < 4; i++) {
            for (Result r : IbtvmSentenceParser.parseStatement(sentence)) {
                if (r instanceof MeasurementResult) {
                    last = (MeasurementResult) r;
                }
            }
        }
        return last.measuredValue;
    }

    @Test
    public void sentencesWithAWrongOrMissingChecksumAreDropped() {
        String status = IbtvmMeter.sentence("S,IBTVM,8123,1.0.0,3.90 V,0,GPS ON,0,GPS=7,GLO=3,LEAP=18");
        assertNotNull(IbtvmSentenceParser.parseStatement(status));
        String checksum = status.substring(status.indexOf('*') + 1);
        // Whichever of 00 and 01 differs from the real checksum replaces it, so the sentence
        // always carries a wrong checksum and must parse to null.
        assertNull(IbtvmSentenceParser.parseStatement(status.replace("*" + checksum, "*" + ("00".equals(checksum) ? "01" : "00"))));
        // Cut at '*', the sentence has no checksum at all and is also rejected.
        assertNull(IbtvmSentenceParser.parseStatement(status.substring(0, status.indexOf('*'))));
    }

    @Test
    public void sentencesGiveVoltsByTheirUnitOverRangeMarksAndTheBatteryPercentage() {
        IbtvmSentenceParser.parseStatement(IbtvmMeter.sentence("R1,2:"));
        // The unit is applied, so 250.00 mV gives 0.25 V while 12.5000 V stays 12.5.
        assertEquals(0.25, measured(IbtvmMeter.sentence("V,250.00 mV,100 ms,1,1")), 1e-9);
        assertEquals(12.5, measured(IbtvmMeter.sentence("V,12.5000 V,200 ms,1,1")), 1e-9);
        // Over-range marks become fixed sentinels compared with zero tolerance: OVER gives 1.1E23
        // and -OVER gives 1.2E23.
        assertEquals(1.1E23, measured(IbtvmMeter.sentence("V,OVER,300 ms,1,1")), 0);
        assertEquals(1.2E23, measured(IbtvmMeter.sentence("V,-OVER,400 ms,1,1")), 0);
        ArrayList<Result> status = IbtvmSentenceParser.parseStatement(
                IbtvmMeter.sentence("S,IBTVM,8123,1.0.0,3.90 V,0,GPS ON,0,GPS=7,GLO=3,LEAP=18"));
        // A status sentence yields the device info first and the battery second, and its 3.90 V
        // gives the same 82 % the main screen shows.
        assertEquals("8123", ((DeviceInfoResult) status.get(0)).serial);
        assertEquals(82, ((BatteryResult) status.get(1)).level);
    }
}
