/*
 * Robolectric tests that start each case from a fresh main screen through MainScreen. AsyncTasks
 * run inline, and the database helper singleton is cleared so each test's stored surveys stay
 * apart. Helpers store a survey through SurveyDatabase and open it by name, fetch the fragment in
 * the container, read table rows and their colours, and fire menu items. The main looper is
 * paused, so every action is followed by MainScreen.idle or an explicit looper advance before
 * asserting. The after-hook undoes the executor override, clears the static active meter type and
 * cancels the activity's refresh timer.
 */
package com.mcmiller.sitesurvey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.tss.TSSActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;


import app.data.Survey;
import app.database.DatabaseHelper;
import app.database.SurveyDatabase;
import app.device.DeviceManager;
import app.math.MeasurementResult;
import app.survey.SurveyViewModel;
import util.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (TSSActivity): start-up, menu, site table, readings, status icons and watchdog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    ActivityController<TSSActivity> controller;
    TSSActivity activity;

    @Before
    public void runTasksInLine() {
        // The app's AsyncTasks (open survey) run on the calling thread, so their result is there on return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app keeps one database helper per process; each test has its own files.
        DatabaseHelper.instance = null;
    }

    @After
    public void reset() {
        // Undoes the inline executor set in runTasksInLine, so the next test's AsyncTasks are not
        // left on the calling thread.
        ShadowPausedAsyncTask.reset();
        // DeviceManager's state is static and outlives the activity, so a type left here would
        // carry into the next test's status icons.
        DeviceManager.activeType = null;
        // Cancelled so it stops firing once the test ends; it may be null, and the activity is
        // null when a test failed before start.
        if (activity != null && activity.refreshTimer != null)
            activity.refreshTimer.cancel();
    }

    /**
     * One site whose only prompt already has a reading, so an incomplete-only table leaves it out;
     * blankSiteTextTurnsOffIncompleteOnly relies on that.
     */
    static final String DONE_SITE = "{id:1, appid:'s1', name:'Done site', prompts:[{id:1, appid:'p1', name:'P/S',"
            + " readings:[{instance:2, on_value:'-0.950', readdate:'2026-01-02T10:00:00.000+0000'}]}]}";

    /**
     * Wraps the site JSON under survey.surveyName and survey.sites. The name is pasted inside
     * single quotes unescaped, so it must not contain one. org.json accepts the single quotes and
     * bare keys used here.
     */
    static Survey survey(String name, String sites) throws Exception {
        return new Survey(new JSONObject("{survey:{surveyName:'" + name + "', sites:[" + sites + "]}}"));
    }

    /**
     * Keeps the controller for lifecycle calls such as windowFocusChanged, and the activity for
     * direct access to its fields.
     */
    void start() {
        controller = MainScreen.start();
        activity = controller.get();
    }

    /** Stores the survey through the app's database code and opens it as the Open menu does. */
    void openSurvey(String sites) throws Exception {
        SurveyDatabase.insertOrUpdateSurvey(survey("Line 9", sites), false);
        activity.importSurvey("Line 9");
        MainScreen.idle();
    }

    /**
     * The fragment now in the container, which tests compare by identity against the activity's
     * fragment fields.
     */
    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    RecyclerView table() {
        return activity.findViewById(R.id.rv_siteList);
    }

    View row(int position) {
        return SiteWorkSurvey.row(activity, position);
    }

    /** The background colour of a table row's details. */
    int rowColour(int position) {
        // Assumes the details layout's background is a ColorDrawable; any other drawable makes the
        // cast throw.
        return ((ColorDrawable) row(position).findViewById(R.id.testPointLayout).getBackground()).getColor();
    }

    void selectMenu(int id) {
        // A fresh menu is filled on every call, so findItem sees the items the activity creates at
        // that moment. Idling afterwards lets the fragment change commit.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        MainScreen.idle();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startsWithTheVoltmeterWhenNoSurveyIsOpen() {
        start();
        assertNotNull(activity.viewModel);
        // With no survey open, the container holds the voltmeter while the other fragments are
        // already built.
        assertSame(activity.voltmeterFragment, shown());
        assertNotNull(activity.settingsFragment);
        assertNotNull(activity.surveyFragment);
        assertNotNull(activity.waveformFragment);
        // The voltmeter hands its reading views to the screen.
        assertSame(activity.findViewById(R.id.txtVolts1), activity.readingText);
        // Table shown, with no survey's sites in it.
        assertEquals("<", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.VISIBLE, table().getVisibility());
        // No adapter at all, not an empty one, until a survey is opened.
        assertNull(table().getAdapter());
        // No meter: the device, GPS and battery icons are hidden.
        for (int id : new int[]{R.id.imageBT, R.id.imageVT, R.id.imageGPS, R.id.imageBattery, R.id.textBattery})
            assertEquals(View.INVISIBLE, visibility(id));
        // Nothing to ask at start-up.
        assertTrue(activity.messageQueue.isEmpty());
        // No started activity means no message screen was started either.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void asksToRecoverMissingFilesThenToOpenTheLastSurvey() throws Exception {
        // "Gone" is in the database without its file; "Line 9" has both.
        SurveyDatabase.insertOrUpdateSurvey(survey("Gone", DONE_SITE), false);
        SurveyDatabase.insertOrUpdateSurvey(survey("Line 9", DONE_SITE), false);
        assertTrue(new File(FileHelper.buildPath(SurveyViewModel.dataFolder(), "Line 9", ".svyx")).createNewFile());
        start();

        // Only the first message screen is started, with subject 103, while the queue still holds
        // both questions.
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(103, first.getIntExtra("Subject", -1));
        assertEquals(2, activity.messageQueue.size());
        assertEquals(Collections.singletonList("Gone"), activity.viewModel.pendingNames);

        // The second question is shown only when the first is answered.
        shadowOf(activity).receiveResult(first, Activity.RESULT_CANCELED, null);
        // Idling lets the result handler start the next queued message; cancelling the first
        // question does not drop the second.
        MainScreen.idle();
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals(102, second.getIntExtra("Subject", -1));
        assertEquals("Would you like to open Line 9?", second.getStringExtra("Message"));
    }

    @Test
    public void menuSwitchesTheFragmentsAndTheVoltmeterKeepsItsRange() {
        start();
        // Range index 4 is picked before switching away, so the final checks show it survived two
        // fragment changes.
        SettingsTest.select(activity.voltmeterFragment.rangeSpinner, 4);
        selectMenu(R.id.menu_Waveform);
        assertSame(activity.waveformFragment, shown());
        selectMenu(R.id.menu_AppSurveySettings);
        assertSame(activity.settingsFragment, shown());
        // With auto-hide (pref50215) a fragment picked from the menu hides the table.
        activity.viewModel.autoHideTable = true;
        selectMenu(R.id.menu_Voltmeter);
        assertSame(activity.voltmeterFragment, shown());
        assertEquals(View.GONE, table().getVisibility());
        // The range is held both in DeviceManager and in the spinner, so both are checked once the
        // voltmeter is shown again.
        assertEquals(4, DeviceManager.getRange());
        assertEquals(4, activity.voltmeterFragment.rangeSpinner.spinner.getSelectedItemPosition());
    }

    @Test
    public void toggleHidesAndShowsTheTable() {
        start();
        TextView toggle = activity.findViewById(R.id.textView);
        // Each click flips the table between VISIBLE and GONE and the toggle's text between < and
        // >.
        toggle.performClick();
        assertEquals(View.GONE, table().getVisibility());
        assertEquals(">", toggle.getText().toString());

        toggle.performClick();
        assertEquals(View.VISIBLE, table().getVisibility());
        assertEquals("<", toggle.getText().toString());
    }

    @Test
    public void rowClickShowsThatSite() throws Exception {
        start();
        // Sites without prompts, so the site fragment builds no prompt rows.
        openSurvey("{id:1, appid:'s1', name:'First site'}, {id:2, appid:'s2', name:'Open site'}");
        // Right after opening, the first row is already highlighted with this colour, before any
        // click.
        int selected = activity.getColor(R.color.McMLightSteelBlueC);
        assertEquals(selected, rowColour(0));
        View open = row(1);
        assertEquals("Open site", ((TextView) open.findViewById(R.id.txtName)).getText().toString());

        // The click goes to testPointLayout, the same view whose background carries the highlight.
        open.findViewById(R.id.testPointLayout).performClick();
        MainScreen.idle();
        assertSame(activity.surveyFragment, shown());
        assertEquals("Open site", activity.viewModel.currentPoint.name);
        // The highlight moves from the first row to the clicked one.
        assertEquals(selected, rowColour(1));
        assertEquals(activity.getColor(R.color.test_point_bg), rowColour(0));

        // With the site showing, another row rebinds it in place.
        row(0).findViewById(R.id.testPointLayout).performClick();
        MainScreen.idle();
        assertSame(activity.surveyFragment, shown());
        // The same fragment instance now shows First site, so the second click rebound it rather
        // than replacing it.
        assertEquals("First site", ((TextView) shown().requireView().findViewById(R.id.txtSiteName)).getText().toString());
    }

    @Test
    public void blankSiteTextTurnsOffIncompleteOnly() throws Exception {
        // Set before start, so incomplete-only is already on when the screen loads its settings.
        app.prefs.PrefStore.putBoolean("pref50213", true);
        start();
        openSurvey(DONE_SITE);
        // Every site is done, so the filtered table holds only the blank-site row.
        View blank = row(0).findViewById(R.id.txtBlankSite);
        assertEquals(View.VISIBLE, blank.getVisibility());
        // Settings are shown before the click, so the test can see a checkbox that is already on
        // screen change.
        selectMenu(R.id.menu_AppSurveySettings);
        assertTrue(activity.settingsFragment.incompleteSitesCheck.isChecked());

        blank.performClick();
        MainScreen.idle();
        // The one click clears the preference, the view model flag and the shown checkbox, and the
        // table refills with the unfiltered site.
        assertFalse(app.prefs.PrefStore.getBoolean("pref50213"));
        assertFalse(activity.viewModel.incompleteSitesOnly);
        // The settings shown at the time follow.
        assertFalse(activity.settingsFragment.incompleteSitesCheck.isChecked());
        assertEquals("Done site", ((TextView) row(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.GONE, row(0).findViewById(R.id.txtBlankSite).getVisibility());
    }

    @Test
    public void showsAReadingAndHidesItTwoSecondsAfterTheLast() {
        start();
        TextView volts = activity.findViewById(R.id.txtVolts1);
        // Readings arrive on the main thread here, so the text is set on return and the 2 s count starts then.
        activity.onReadingReceived(reading(-0.85));
        // Style 2 shows millivolts with one decimal: -0.85 V becomes -850.0 mV. The second reading
        // view stays GONE.
        assertEquals("-850.0 mV", volts.getText().toString());
        assertEquals(View.GONE, visibility(R.id.txtVolts2));

        // In looper time the second reading comes 1500 ms after the first and restarts the count.
        // The text holds through 1999 ms and turns to the dots label at exactly 2000 ms after the
        // last reading, which is 3500 ms after the first.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        activity.onReadingReceived(reading(-0.9));
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertEquals("-900.0 mV", volts.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(TSSActivity.dotsLabel, volts.getText().toString());
    }

    /**
     * Only the value and style are set; every other field keeps MeasurementResult's default.
     */
    static MeasurementResult reading(double volts) {
        MeasurementResult reading = new MeasurementResult();
        reading.measuredValue = volts;
        reading.style = 2;
        return reading;
    }

    @Test
    public void iconsFollowTheMeterAndItsBattery() {
        start();
        // Applying VADER shows imageBT with the vader drawable plus the battery icon; applying
        // VoltTab afterwards swaps to imageVT and hides imageBT.
        activity.applyActivationKey("VADER");
        assertEquals(View.VISIBLE, visibility(R.id.imageBT));
        assertEquals(View.INVISIBLE, visibility(R.id.imageVT));
        assertEquals(View.VISIBLE, visibility(R.id.imageBattery));
        assertEquals(R.drawable.vader, shadowOf(((ImageView) activity.findViewById(R.id.imageBT)).getDrawable()).getCreatedFromResId());

        // 15 gives the battery_low icon and the text 15%; idling lets the posted update run before
        // the checks.
        activity.onBatteryLevel(15);
        MainScreen.idle();
        assertEquals("15%", ((TextView) activity.findViewById(R.id.textBattery)).getText().toString());
        assertEquals(R.drawable.battery_low, shadowOf(((ImageView) activity.findViewById(R.id.imageBattery)).getDrawable()).getCreatedFromResId());

        activity.applyActivationKey("VoltTab");
        assertEquals(View.VISIBLE, visibility(R.id.imageVT));
        assertEquals(View.INVISIBLE, visibility(R.id.imageBT));
    }

    @Test
    public void statusMessageIsAToast() {
        start();
        // postMessage is static and posts its toast, so the toast exists only after idling;
        // passing true here gives LENGTH_LONG.
        TSSActivity.postMessage("Survey saved", true);
        MainScreen.idle();
        assertEquals("Survey saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void watchdogUpdatesTheIconsWhenReadingsStop() throws Exception {
        start();
        controller.windowFocusChanged(true);
        // A reading arms the watchdog: 20 ticks of 100 ms without a reading.
        activity.onReadingReceived(new MeasurementResult());
        MainScreen.idle();
        assertEquals(20, activity.readingTimeout);
        // The meter changes without a callback; only the watchdog brings its icon up.
        DeviceManager.activeType = "VADER";
        View bt = activity.findViewById(R.id.imageBT);
        // Waits in real time rather than looper time, idling after each sleep so whatever the
        // watchdog posts gets run. Sixty tries of 100 ms allow about 6 s, well past the 20 × 100
        // ms = 2 s timeout. The loop stops as soon as the icon shows.
        for (int i = 0; i < 60 && bt.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, bt.getVisibility());
    }
}
