/*
 * Helpers for meter tests that run against the app's real device threads. await and sleep wait in
 * wall-clock time while idling the main looper. openScan and choose drive the device scan screen
 * and feed its result back to the main screen. messagesShown drains the message screens started so
 * far, and volts parses a shown reading. endSession must run after each meter test: it stops the
 * static DeviceManager threads and resets its fields, parsers, calibration cache and USB receiver
 * state before the next test builds a new activity.
 */
package com.mcmiller.sitesurvey;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.battery.VoltTabParser;
import app.bluetooth.IbtvmSentenceParser;
import app.calibration.CalibrationData;
import app.device.DeviceManager;
import app.device.Retrier;
import app.math.OnOffGpsSync;

import com.pelsavik.android.mcmlibs.DeviceScanActivity;
import com.pelsavik.android.mcmlibs.usb.UsbStateReceiver;
import com.pelsavik.android.tss.TSSActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waiting on the app's meter threads, the messages it opens, and ending a meter session between tests. */
final class MeterTests {
    private MeterTests() {
    }

    /** A shown reading ("1.250 V", "On: 1200.0 mV") as volts; NaN when it holds no number. */
    static double volts(String text) {
        // Takes the first number in the text, optionally followed by mV or V. For example, On:
        // 1200.0 mV gives 1200.0 with unit mV, so 1.2; 1.250 V gives 1.25. A number with no unit
        // is taken as volts.
        Matcher m = Pattern.compile("(-?[0-9]+(\\.[0-9]+)?)\\s*(mV|V)?").matcher(text);
        if (!m.find()) {
            return Double.NaN;
        }
        double value = Double.parseDouble(m.group(1));
        return "mV".equals(m.group(3)) ? value / 1000 : value;
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    static void await(String what, long timeoutMs, BooleanSupplier condition) {
        // The looper is idled before each check, so a condition that is already true returns at
        // once even with a zero timeout. The deadline is tested only after a failed check.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            MainScreen.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A 20 ms real-time pause lets the meter threads run and post before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Menu Connect Voltmeter opens the scan screen, which starts scanning. */
    static ActivityController<DeviceScanActivity> openScan(TSSActivity activity) {
        // Consumes the screens started so far, so later messagesShown calls report only what
        // follows the scan.
        messagesShown(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_Reconnect);
        MainScreen.idle();
        // Peeked, not taken: choose later takes this same request to route the scan's result back.
        Intent scanIntent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(DeviceScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        // The scan activity is built apart from the main screen, so its result has to be delivered
        // by hand.
        return Robolectric.buildActivity(DeviceScanActivity.class, scanIntent).setup();
    }

    /** The scan list's row that shows this name. */
    static View row(DeviceScanActivity scan, String name) {
        RecyclerView list = scan.findViewById(R.id.deviceRecycler);
        // A RecyclerView makes child views only after measure and layout. An 800×1200 pass lays
        // out the rows that fit, and only those rows are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.txtDevice)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the named row of the open scan screen and hands its result back to the main screen. */
    static void choose(TSSActivity activity, DeviceScanActivity scan, String name) {
        // Taken before the click; receiveResult needs this request's intent to match the result to
        // the original request for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        row(scan, name).performClick();
        // Passes on whatever result code and intent the row click set on the scan screen.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        MainScreen.idle();
    }

    /** Texts of the message screens the activity has opened since the last call. */
    static List<String> messagesShown(Activity activity) {
        List<String> messages = new ArrayList<>();
        Intent started;
        // getNextStartedActivity removes each intent it returns, so this drains the queue. Started
        // screens with no Message extra are dropped, not returned.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.hasExtra("Message")) {
                messages.add(started.getStringExtra("Message"));
            }
        }
        return messages;
    }

    /**
     * Ends what a test's meter session left running in the app's static device state (its
     * threads outlive the activity), so the next test starts with no meter.
     */
    static void endSession() {
        // Aborting and notifying wakes any thread waiting on a retrier, so it can see aborted and
        // stop before the fields below are cleared.
        for (Retrier r : new Retrier[]{DeviceManager.readingsRetrier, DeviceManager.gpsRetrier, DeviceManager.deviceInfoRetrier}) {
            synchronized (r) {
                r.aborted = true;
                r.notifyAll();
            }
        }
        if (DeviceManager.voltTabLink != null && DeviceManager.voltTabLink.thread != null) {
            DeviceManager.voltTabLink.thread.stopped = true;
        }
        // Commands still queued are cleared under the queue's own lock, so nothing this test
        // queued is sent later.
        for (app.battery.UsbDriver driver : new app.battery.UsbDriver[]{DeviceManager.voltTabDevice, DeviceManager.vaderDevice}) {
            if (driver != null) {
                synchronized (driver.commandQueue) {
                    driver.commandQueue.commands.clear();
                }
            }
        }
        if (DeviceManager.voltTabDevice != null) {
            DeviceManager.voltTabDevice.stopDevice();
        }
        // The connection is closed before its reference is dropped; the flags after it then mark
        // it as not started, not connected and not initialized.
        if (DeviceManager.ibtvmConnection.connection != null) {
            DeviceManager.ibtvmConnection.connection.close();
        }
        DeviceManager.ibtvmConnection.connection = null;
        DeviceManager.ibtvmConnection.initialized = false;
        DeviceManager.ibtvmConnection.connected = false;
        DeviceManager.ibtvmConnection.started = false;
        DeviceManager.ibtvmConnection.gpsOn = false;
        DeviceManager.ibtvmConnection.deviceName = "";
        DeviceManager.vaderDevice.close();
        DeviceManager.vaderDevice.connection = null;
        DeviceManager.vaderDevice.initialized = false;
        DeviceManager.vaderDevice.address = "";
        DeviceManager.voltTabDevice = null;
        DeviceManager.voltTabLink = null;
        DeviceManager.activeType = null;
        DeviceManager.nextType = null;
        DeviceManager.deviceSerial = null;
        DeviceManager.deviceId = null;
        DeviceManager.deviceKey = null;
        DeviceManager.reconnecting = false;
        DeviceManager.readingsStarted = false;
        DeviceManager.readingsStopped = false;
        DeviceManager.callbacks = null;
        DeviceManager.acRate = 0;
        // Sets the range, meter mode and cycle times to the fixed values every test starts from.
        OnOffGpsSync.settings.range = 2;
        OnOffGpsSync.settings.meterMode = 0;
        DeviceManager.setCycleTimes(700, 300, 150, 150);
        // Parser and calibration singletons are nulled so the next test creates new ones.
        VoltTabParser.instance = null;
        IbtvmSentenceParser.ibtvmParser = null;
        CalibrationData.instance = null;
        // The calibration database of the next test lives in that test's own data folder.
        synchronized (app.calibration.CalibrationDbHelper.class) {
            // Locked on the class, so no other thread can open or swap the instance between the
            // close and the null.
            if (app.calibration.CalibrationDbHelper.instance != null) {
                app.calibration.CalibrationDbHelper.instance.close();
            }
            app.calibration.CalibrationDbHelper.instance = null;
        }
        // Read again from the calibration.baseUrl system property each time, so a run can point
        // calibration sync elsewhere.
        app.calibration.CalibrationSync.baseUrl = System.getProperty("calibration.baseUrl", "");
        synchronized (app.calibration.CalibrationDao.cache) {
            app.calibration.CalibrationDao.cache.clear();
        }
        // Cleared so that no listener from this test is called later and no detach is left
        // pending.
        UsbStateReceiver.listener = null;
        UsbStateReceiver.deviceDetached = false;
        UsbStateReceiver.pendingDetach = false;
        try {
            // One second of real time for the woken threads to exit before their retriers are
            // reset; an interrupt just ends the wait early.
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        // Cleared last, after the threads have had time to see aborted, so the next test's
        // retriers start neither aborted nor marked running.
        for (Retrier r : new Retrier[]{DeviceManager.readingsRetrier, DeviceManager.gpsRetrier, DeviceManager.deviceInfoRetrier}) {
            synchronized (r) {
                r.aborted = false;
                r.running = false;
            }
        }
    }
}
