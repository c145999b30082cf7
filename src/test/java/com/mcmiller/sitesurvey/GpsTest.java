/*
 * Robolectric tests for location from the phone and from wired and Bluetooth meters, and for the
 * Sync Wizard that charts on/off readings. The helpers feed the app the way the platform would:
 * phoneFix pushes a fix through the shadow LocationManager, fromVoltTab hands raw sentence bytes
 * to a UsbConnection and ticks it, openWizard clicks through the settings and replays the activity
 * lifecycle, and type and drag imitate user input. Many checks read static state in OnOffGpsSync,
 * GpsState, LocationTracker and PrefStore, so tests reset the fields they rely on first, and the
 * @After method clears the tracker and the waveform connection.
 */
package com.mcmiller.sitesurvey;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.prefs.PrefStore;

import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.tss.SyncWizActivity;
import com.pelsavik.android.tss.TSSActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.battery.UsbConnection;
import app.battery.UsbDriver;
import app.data.SurveySite;
import app.data.Survey;
import app.device.DeviceManager;
import app.gps.GpsState;
import app.math.LocationTracker;
import app.math.MeterSettings;
import app.math.OnOffGpsSync;
import app.survey.WaveformView;
import common.MeterProtocol;
import meter.IbtvmMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    // The phone's location, the meter's GPS and the GPS Sync Wizard.

    @After
    public void stopTracking() {
        // LocationTracker keeps its timer, listeners, client and last fix in static fields that
        // outlive a test; the timer is cancelled before it is dropped, so no scheduled task stays
        // pending into the next test.
        if (LocationTracker.timer != null) LocationTracker.timer.cancel();
        LocationTracker.timer = null;
        LocationTracker.listeners.clear();
        LocationTracker.client = null;
        LocationTracker.lastLocation = null;
        Waveforms.disconnect();
    }

    /** The phone's GPS holds this fix now. */
    static void phoneFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Both the wall-clock and the elapsed-realtime stamps are set to now, so the fix reads as
        // current rather than stale.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so its listeners receive the
        // location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    @Test
    public void phoneLocationShowsTheGpsIconAndTheSelectedSitesDistance() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Survey survey = SiteWorkSurvey.build(2);
        survey.gpsProvider = 1;
        for (SurveySite site : survey.sites) site.prompts.clear();
        TSSActivity activity = SiteWorkSurvey.open(survey);
        SiteWorkSurvey.select(activity, 0);
        assertEquals(2, activity.viewModel.shownFragment);
        phoneFix(45.0, -93.0);

        activity.onConnectionResult("IBTVM", true); // the meter connected
        MainScreen.idle();
        // The icon may appear only after a later update, so the test waits for it before the exact
        // checks.
        Waveforms.waitFor(() -> activity.gpsImage.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.gpsImage.getVisibility());
        // Latitude is shown with six decimals, for example 45.000000.
        assertEquals(String.format("%.6f", 45.0), activity.surveyFragment.currentLatView.getText().toString());
        String first = activity.surveyFragment.distanceView.getText().toString();
        assertTrue(first, first.contains("ft"));

        // Moving the fix 0.005° north must change the distance text, which shows the distance
        // follows later fixes.
        phoneFix(45.005, -93.0);
        Waveforms.waitFor(() -> activity.surveyFragment.currentLatView.getText().toString().equals(String.format("%.6f", 45.005)));
        assertNotEquals(first, activity.surveyFragment.distanceView.getText().toString());
    }

    /** Bytes as the FTDI port hands them to the VoltTab link, then one keep-alive tick. */
    static void fromVoltTab(UsbConnection link, String sentence) {
        // A CRLF ends the sentence, and US-ASCII maps each character to one byte, so the length is
        // the sentence length plus 2.
        byte[] bytes = (sentence + "\r\n").getBytes(StandardCharsets.US_ASCII);
        link.flushTask.onNewData(bytes, bytes.length);
        // The tick runs after the data arrives, then idling lets the posted UI work finish before
        // the caller checks.
        link.onTick();
        MainScreen.idle();
    }

    @Test
    public void meterGpsTakesPubxTimeWithLeapSecondsAndThePosition() {
        OnOffGpsSync.gpsPulse = 0;                 // as in a fresh process
        // The stored leap seconds start at 18 while the sentence reports 17; the pulse still lands
        // on the exact UTC second built below, and 17 is saved as pref1202.
        GpsState.storedLeapSeconds = 18;
        TSSActivity activity = MainScreen.start().get();
        UsbConnection link = new UsbConnection(new UsbDriver());

        fromVoltTab(link, "$PUBX,04,123456.00,150324,477296.00,2305,17,1234,-567.8,21*3C");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // The UTC moment comes from the sentence's time and date fields, and clear() leaves the
        // milliseconds at zero.
        utc.set(2024, Calendar.MARCH, 15, 12, 34, 56);
        assertEquals(utc.getTimeInMillis(), OnOffGpsSync.gpsPulse);
        assertTrue(OnOffGpsSync.haveGpsSync);
        assertEquals("17", PrefStore.getString("pref1202"));

        fromVoltTab(link, "$PUBX,00,123457.00,4807.0380,N,01131.0000,W,499.6,G3,2.1,2.0,0.007,77.52,0.007,,0.92,1.19,0.77,9,0,0*5F");
        // ddmm.mmmm converts as 48 + 7.0380/60 = 48.1173, and the W hemisphere turns 11 + 31/60 =
        // 11.5167 negative.
        assertEquals(48.1173, activity.lastLocation.getLatitude(), 1e-4);
        assertEquals(-11.5167, activity.lastLocation.getLongitude(), 1e-4);
        // The satellite count of 9 from the sentence lands in the fix's extras, and the position
        // alone makes the GPS icon visible.
        assertEquals(9, activity.lastLocation.getExtras().getInt("satellites"));
        assertEquals(View.VISIBLE, activity.gpsImage.getVisibility());
    }

    /** Opens the Sync Wizard from the settings fragment while the meter reads, as Android would. */
    static ActivityController<SyncWizActivity> openWizard(ActivityController<TSSActivity> main) {
        TSSActivity tss = main.get();
        Waveforms.connect();
        // The wizard is reached as a user would reach it: open the survey settings, then tap its
        // button.
        shadowOf(tss).clickMenuItem(R.id.menu_AppSurveySettings);
        MainScreen.idle();
        tss.settingsFragment.getView().findViewById(R.id.btnSyncWiz).performClick();
        // The app's own request intent is reused to build the wizard, so the wizard starts with
        // exactly what the app asked for.
        Intent asked = shadowOf(tss).getNextStartedActivityForResult().intent;
        // Pausing before the wizard is created and stopping after it is set up follows the order
        // Android uses when one activity starts another.
        main.pause();
        ActivityController<SyncWizActivity> wizard = Robolectric.buildActivity(SyncWizActivity.class, asked).setup();
        main.stop();
        MainScreen.idle();
        return wizard;
    }

    /**
     * Focus is taken and then released around setText, so any handling tied to losing focus runs
     * as it would after real typing; the clamp test reads the corrected value right after.
     */
    static void type(EditText edit, String text) {
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
    }

    @Test
    public void syncWizardChartsTheMetersReadingsAndOkStoresTheCycle() {
        ActivityController<TSSActivity> main = MainScreen.start();
        SyncWizActivity wizard = openWizard(main).get();
        // The wizard and the main screen share one view model, so readings and settings pass
        // between them.
        assertSame(main.get().viewModel, wizard.viewModel);
        assertSame(wizard.findViewById(R.id.RelativeLayout04), wizard.waveformView.getParent());

        wizard.startTimeEdit.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's 7:05 is shown zero-padded as 07:05.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", wizard.startTimeEdit.getText().toString());
        type(wizard.onCycleEdit, "800");
        type(wizard.offCycleEdit, "200");
        type(wizard.onDelayEdit, "100");
        type(wizard.offDelayEdit, "50");

        wizard.findViewById(R.id.btnCollect).performClick();
        // Readings are stamped from one hour after the parsed start time, 100 ms apart.
        long start = wizard.parseTime("07:05") + 3_600_000L;
        for (int i = 0; i < 12; i++) {
            // i % 10 < 8 gives eight 1.2 V readings and then two 0.4 V readings in every ten,
            // matching 800 ms on and 200 ms off at 100 ms spacing: i 0 to 7 are high, 8 and 9 low,
            // and 10 and 11 high again.
            Waveforms.reading(i % 10 < 8 ? 1.2 : 0.4, start + i * 100L);
        }
        assertEquals(12, wizard.readings.size());
        // Measuring, laying out and drawing at 800 by 400 make the chart render once, after which
        // its data holds all 12 readings.
        wizard.waveformView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        wizard.waveformView.layout(0, 0, 800, 400);
        wizard.waveformView.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(12, wizard.waveformData.readings.size());

        // OK finishes the wizard; the main screen is then started and resumed, so its settings
        // fragment shows the stored cycle values.
        wizard.findViewById(R.id.imageOK).performClick();
        assertTrue(wizard.isFinishing());
        main.start().resume();
        MainScreen.idle();
        assertEquals("800", main.get().settingsFragment.onTimeEdit.getText().toString());
        assertEquals("200", main.get().settingsFragment.offTimeEdit.getText().toString());
        assertEquals("100", main.get().settingsFragment.onDelayEdit.getText().toString());
        assertEquals("50", main.get().settingsFragment.offDelayEdit.getText().toString());
    }

    /** A press at fromX dragged in one move to toX at height y, as Android hands it to the chart. */
    static void drag(View chart, float fromX, float toX, float y) {
        // All three events share the down time, the move and the up follow at 50 ms and 100 ms,
        // and each event is recycled after dispatch.
        long down = SystemClock.uptimeMillis();
        for (MotionEvent event : new MotionEvent[] {
                MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0),
                MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, toX, y, 0),
                MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, y, 0) }) {
            chart.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void syncWizardChartDragsTheCheckedValueAndItsCursorStripScrollsTheReadings() {
        SyncWizActivity wizard = openWizard(MainScreen.start()).get();
        type(wizard.onCycleEdit, "800");
        type(wizard.offCycleEdit, "200");
        wizard.findViewById(R.id.btnCollect).performClick();
        long start = wizard.parseTime("07:05");
        // The 40 readings cover four full 1 s cycles, more than the 33 the chart shows at once,
        // which leaves room to scroll.
        for (int i = 0; i < 40; i++) {
            Waveforms.reading(i % 10 < 8 ? 1.2 : 0.4, start + i * 100L);
        }
        WaveformView chart = wizard.waveformView;
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 400);   // graph y 96..248, cursor strip y 320..380, 33 readings shown
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        // Before any scroll, the chart starts at the first reading.
        assertEquals(0, wizard.waveformData.firstIndex);

        // a drag of 100 px to the right on the graph raises the checked value by 40
        wizard.onCycleRadio.performClick();
        drag(chart, 100, 200, 170);
        assertEquals(840, wizard.onTime);
        assertEquals("840", wizard.onCycleEdit.getText().toString());

        // the cursor window dragged to the strip's right end scrolls the chart on to later readings
        drag(chart, 100, 370, 350);
        assertEquals(375, wizard.waveformData.cursorRight);
        // firstIndex is read only after a fresh draw that follows the strip drag.
        chart.draw(canvas);
        assertEquals(6, wizard.waveformData.firstIndex);
    }

    // ---- rules it rests on ----

    @Test
    public void pubxDefaultLeapSecondsKeepTheSettingAndARepeatedTimeLosesSync() {
        OnOffGpsSync.gpsPulse = 0;
        GpsState.leapSecondsLoaded = false;
        TSSActivity activity = MainScreen.start().get();
        // The setting is 17 when the first time sentence arrives.
        PrefStore.putString("pref1202", "17");
        UsbConnection link = new UsbConnection(new UsbDriver());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, Calendar.MARCH, 15, 12, 34, 56);

        // The leap field 18D carries a trailing D, unlike the plain 17 in the other time-sentence
        // test.
        String time = "$PUBX,04,123456.00,150324,477296.00,2305,18D,1234,-567.8,21*2B";
        fromVoltTab(link, time);
        assertEquals(utc.getTimeInMillis() + 1000, OnOffGpsSync.gpsPulse);   // 18 default, 17 set
        assertTrue(OnOffGpsSync.haveGpsSync);
        // The D-marked value does not overwrite the stored 17.
        assertEquals("17", PrefStore.getString("pref1202"));
        // The identical sentence sent again, with the same time, clears haveGpsSync.
        fromVoltTab(link, time);
        assertFalse(OnOffGpsSync.haveGpsSync);

        // The S hemisphere gives a negative latitude, and the navigation status maps to the
        // Quality extra: DR gives 6 here and D2 gives 22 below.
        fromVoltTab(link, "$PUBX,00,123457.00,4807.0380,S,01131.0000,E,499.6,DR,2.1,2.0,0.007,77.52,0.007,,0.92,1.19,0.77,9,0,0*5F");
        assertEquals(-48.1173, activity.lastLocation.getLatitude(), 1e-4);
        assertEquals(6, activity.lastLocation.getExtras().getInt("Quality"));
        fromVoltTab(link, "$PUBX,00,123458.00,4807.0380,N,01131.0000,E,499.6,D2,2.1,2.0,0.007,77.52,0.007,,0.92,1.19,0.77,9,0,0*5F");
        assertEquals(22, activity.lastLocation.getExtras().getInt("Quality"));
    }

    @Test
    public void syncWizardClampsCyclesAndDelaysAndCancelLeavesTheCycle() {
        ActivityController<TSSActivity> main = MainScreen.start();
        // The shared settings object's on time is set before the wizard opens, and the wizard then
        // shows 1000.
        MeterSettings settings = DeviceManager.getInstance().settings;
        settings.onTimeMs = 1000;
        SyncWizActivity wizard = openWizard(main).get();
        assertEquals("1000", wizard.onCycleEdit.getText().toString());

        type(wizard.onCycleEdit, "150");
        // 150 is raised to 200 once focus leaves the field.
        assertEquals("200", wizard.onCycleEdit.getText().toString());
        type(wizard.onDelayEdit, "900");
        // A 900 ms on delay is lowered to 200.
        assertEquals("200", wizard.onDelayEdit.getText().toString());

        wizard.findViewById(R.id.imageCancel).performClick();
        assertTrue(wizard.isFinishing());
        // Cancel leaves the shared on time at 1000.
        assertEquals(1000, settings.onTimeMs);
    }

    @Test
    public void syncWizardStartTimeTypedWrongCountsFromMidnightAndACollectWithoutReadingsResets() {
        ActivityController<TSSActivity> main = MainScreen.start();
        SyncWizActivity wizard = openWizard(main).get();
        type(wizard.onCycleEdit, "800");
        type(wizard.offCycleEdit, "200");
        // setText is used without type, so focus never changes, and 7h05 is not a valid hh:mm, so
        // the base time falls back to today's local midnight.
        wizard.startTimeEdit.setText("7h05");

        wizard.findViewById(R.id.btnCollect).performClick();
        // Today's local midnight, built in the default time zone to match the wizard's base time.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), wizard.baseTime);
        assertTrue(wizard.collecting);

        // With no readings, collection stops, the button text resets and the failure toast shows.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);   // five 1 s cycles and 2 s more
        assertFalse(wizard.collecting);
        assertEquals(wizard.getString(R.string.collect_sample), wizard.collectButton.getText().toString());
        assertEquals(wizard.getString(R.string.read_waveform_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ibtvmG2SentenceGivesTheMetersFixAndTime() {
        OnOffGpsSync.gpsPulse = 0;
        TSSActivity activity = MainScreen.start().get();
        Waveforms.connect();
        IbtvmMeter meter = new IbtvmMeter("8123", "1.0.0");
        meter.latitude = 45.5;
        meter.longitude = -93.25;
        // Every line the fake meter sends goes to DeviceManager.onIbtvmLine after trimming, and
        // the ISO-8859-1 round trip keeps each byte unchanged.
        meter.setOutput(line -> DeviceManager.onIbtvmLine(new String(line, StandardCharsets.ISO_8859_1).trim()
                .getBytes(StandardCharsets.ISO_8859_1)));
        byte[] status = MeterProtocol.encodeCommand("S");   // the status the app asks for on connecting
        meter.receive(status, status.length);
        long now = 1_710_506_096_000L;     // 2024-03-15 12:34:56 UTC
        // The G2 fix stamped at now must set gpsPulse to exactly that millisecond and must give
        // the fix its position.
        meter.sendLine(meter.fix(now));
        MainScreen.idle();
        assertEquals(45.5, activity.lastLocation.getLatitude(), 1e-4);
        assertEquals(-93.25, activity.lastLocation.getLongitude(), 1e-4);
        assertEquals(now, OnOffGpsSync.gpsPulse);
    }

    @Test
    public void syncWizardAsksAfterAWiredMeterIsLostAndOkReconnectsTheVoltTab() {
        ActivityController<TSSActivity> main = MainScreen.start();
        SyncWizActivity wizard = openWizard(main).get();
        // A lost wired connection makes the wizard start a MessageActivity for a result, with
        // Subject 104.
        wizard.onConnectionResult("VoltTab", false);
        MainScreen.idle();
        Intent asked = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(104, asked.getIntExtra("Subject", 0));
        MessageActivity dialog = Robolectric.buildActivity(MessageActivity.class, asked).setup().get();
        dialog.findViewById(R.id.btnOK).performClick();
        // The dialog's OK result is fed back to the wizard as Android would feed it, which makes
        // VoltTab the next device type to connect.
        shadowOf(wizard).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("VoltTab", DeviceManager.nextType);
    }

    @Test
    public void syncWizardClosedStopsItsChartTimer() throws Exception {
        ActivityController<SyncWizActivity> wizard = openWizard(MainScreen.start());
        // Cancel is followed by the full pause, stop and destroy run before a redraw is asked for.
        wizard.get().findViewById(R.id.imageCancel).performClick();
        wizard.pause().stop().destroy();
        wizard.get().redraw();
        // 300 ms leaves room for about three 100 ms ticks.
        Thread.sleep(300);
        // no 100 ms tick took up the redraw: the chart's timer ended with the screen
        assertTrue(wizard.get().waveformView.invalidatePending);
    }
}
