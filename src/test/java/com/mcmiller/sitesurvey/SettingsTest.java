/*
 * Robolectric tests for the settings screen, which is reached from the App/Survey Settings menu
 * item of the main screen. Each test opens the screen through showSettings, either over a stored
 * two-site survey set up by openSurvey or with no survey open. It then checks that every control
 * reflects, and writes back to, three places: the SharedPreferences file "prefstorage", the main
 * screen's view model and open survey (including the copy in SurveyDatabase), and the static meter
 * and leap-second state. The @Before and @After pair saves and restores that static state so that
 * the tests do not leak into one another.
 */
package com.mcmiller.sitesurvey;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.Fragment;

import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.mcmlibs.controls.CustomEditText;
import com.pelsavik.android.tss.SyncWizActivity;
import com.pelsavik.android.tss.TSSActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.data.Reading;
import app.data.Survey;
import app.database.SurveyDatabase;
import app.device.DeviceManager;
import app.gps.GpsState;
import app.math.MeterSettings;
import app.registry.ViewModelRegistry;
import app.settings.SettingsFragment;
import app.survey.SurveyViewModel;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings fragment (menu App/Survey Settings): the app's preferences and the open survey's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSurvey, or directly by a test that starts the main screen without a survey;
     * showSettings and the other helpers use it, so one of the two must run first.
     */
    TSSActivity activity;
    /** Meter and leap-second state the tests change; it is static, so it is put back after each test. */
    MeterSettings meter;
    /**
     * Saved in this order: AC rate, on time, off time, on delay, off delay, sample interval, auto
     * range as 1 or 0, and stored leap seconds. restoreMeter reads the same indexes back.
     */
    int[] meterBefore;

    @Before
    public void rememberMeter() {
        // The meter's settings object is shared, not copied, so later assertions on meter.onTimeMs
        // and similar fields see what the settings screen wrote.
        meter = DeviceManager.getInstance().settings;
        meterBefore = new int[] {DeviceManager.acRate, meter.onTimeMs, meter.offTimeMs, meter.onDelayMs,
                meter.offDelayMs, meter.intervalMs, meter.autoRange ? 1 : 0, GpsState.storedLeapSeconds};
    }

    @After
    public void restoreMeter() {
        // The meter is disconnected before anything is restored, so a connection made by the
        // sync-wizard test does not stay open into the next test.
        Waveforms.disconnect();
        DeviceManager.acRate = meterBefore[0];
        // The four cycle times go back through setCycleTimes in the same on, off, on-delay,
        // off-delay order in which rememberMeter stored them at indexes 1 to 4.
        DeviceManager.setCycleTimes(meterBefore[1], meterBefore[2], meterBefore[3], meterBefore[4]);
        meter.intervalMs = meterBefore[5];
        meter.autoRange = meterBefore[6] == 1;
        GpsState.storedLeapSeconds = meterBefore[7];
        // The loaded flag is cleared together with the stored count, so the next test starts with
        // neither the count nor the loaded state of this one.
        GpsState.leapSecondsLoaded = false;
    }

    /**
     * Two sites, the first finished (its prompts have their reading), with survey settings that
     * differ from the defaults; stored and opened through the main screen's Open path.
     */
    void openSurvey() throws Exception {
        // SiteWorkSurvey.build(2) gives Site 1 and Site 2, each with two prompts. The fields set
        // below differ from the values build leaves, so each assertion can tell the survey's value
        // from a default.
        Survey survey = SiteWorkSurvey.build(2);
        survey.techName = "Bo Tech";
        survey.acRate = 2;
        survey.interruption = true;
        survey.toggleAsDisplayed = true;
        survey.editAsDisplayed = true;
        survey.selectShuntUnits = true;
        survey.shuntUnits = 1;
        // Every prompt of Site 1 gets the same reading, so Site 1 counts as finished and only Site
        // 2 stays incomplete; incompleteSitesOnlyFiltersTheTable depends on this.
        survey.sites.get(0).prompts.forEach(p -> {
            try {
                p.assignReading(new Reading(new JSONObject("{instance:2, on_value:'-0.950'}")));
            } catch (Exception e) {
                // A JSON error while building the reading is rethrown unchecked, because the
                // lambda passed to forEach cannot throw a checked exception.
                throw new AssertionError(e);
            }
        });
        activity = SiteWorkSurvey.open(survey);
    }

    SettingsFragment showSettings() {
        // The settings fragment is reached through the menu handler, as a user would reach it,
        // rather than by adding the fragment directly.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_AppSurveySettings));
        MainScreen.idle();
        // The fragment shown in the container must be the activity's own settingsFragment
        // instance, so the fields that the tests read are those of the screen that is on display.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
        assertSame(activity.settingsFragment, shown);
        return (SettingsFragment) shown;
    }

    static SharedPreferences prefs() {
        // Mode 0 is private mode. The tests seed this file and read it back, so it is the file the
        // app's preference controls write to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefstorage", 0);
    }

    int tableRows() {
        // The adapter's item count is the number of rows in the site table, and it drops when the
        // incomplete-sites filter hides finished sites.
        return activity.siteList.getAdapter().getItemCount();
    }

    static void select(com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner spinner, int index) {
        // Setting the selection and then idling lets the spinner's selection listener run, so its
        // writes have finished when the caller makes its assertions.
        spinner.spinner.setSelection(index);
        MainScreen.idle();
    }

    /** Types a value and presses Done, which takes the focus away and so commits the field. */
    static void enter(CustomEditText edit, String text) {
        edit.requestFocus();
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MainScreen.idle();
    }

    static Survey stored() {
        // The survey is reloaded from the database each time, so assertions on the result check
        // what was saved, not the in-memory object.
        return SurveyDatabase.loadSurveyByName(SiteWorkSurvey.NAME);
    }

    @Test
    public void showsThePrefsAndTheOpenSurvey() throws Exception {
        // The prefs are seeded before the survey is opened, because the main screen and the
        // settings fragment read them when they start. commit() writes them at once rather than in
        // the background.
        prefs().edit().putBoolean("pref50213", true).putBoolean("pref50216", false).putInt("pref50217", 2)
                .putBoolean("pref50218", true).putInt("pref50219", -1).putBoolean("pref50220", true).commit();
        openSurvey();
        SettingsFragment settings = showSettings();

        // The checks below show which key drives which control: pref50213 the incomplete-sites
        // box, pref50216 the proximity box, pref50217 the fence spinner position, pref50218 the
        // metric toggle, and pref50219 the next-prompt spinner.
        assertTrue(settings.initialized);
        assertTrue(settings.incompleteSitesCheck.isChecked());
        assertFalse(settings.proximityCheck.isChecked());
        // The fence spinner is hidden because pref50216 is false, yet it still holds position 2
        // from pref50217.
        assertEquals(View.GONE, settings.proximitySpinner.getVisibility());
        assertEquals(2, settings.proximitySpinner.spinner.getSelectedItemPosition());
        assertTrue(settings.metricToggle.getState());
        // A stored -1 ("No": stay on the prompt) is the third entry.
        assertEquals(2, settings.nextPromptSpinner.spinner.getSelectedItemPosition());

        // loadSurveyInfo: the open survey's name, tech and settings.
        assertEquals(View.VISIBLE, settings.surveySettingsLayout.getVisibility());
        assertEquals(SiteWorkSurvey.NAME, settings.surveyNameText.getText().toString());
        assertEquals("Bo Tech", settings.techSpinner.spinner.getSelectedItem());
        assertEquals(View.VISIBLE, settings.editAsDisplayedCheck.getVisibility());
        assertTrue(settings.editAsDisplayedCheck.isChecked());
        // The As-Found box follows pref50220, which was seeded true, rather than any field of the
        // survey.
        assertTrue(settings.enableAsFoundCheck.isChecked());
        assertEquals(View.VISIBLE, settings.shuntUnitsLayout.getVisibility());
        // A shuntUnits value of 1 shows the toggle in its on state, and interruption set to true
        // makes the interruption layout visible. useGpsSync was never set, so the GPS sync layout
        // stays hidden.
        assertTrue(settings.shuntUnitsToggle.getState());
        assertTrue(settings.currentInterruptionCheck.isChecked());
        assertEquals(View.VISIBLE, settings.interruptionLayout.getVisibility());
        assertEquals(View.GONE, settings.gpsSyncLayout.getVisibility());
        // The survey's AC rate reached the meter on opening, so showing it changes nothing.
        assertEquals(2, settings.acRateSpinner.spinner.getSelectedItemPosition());
        // Both the view model's survey and the stored survey still read 2, which shows that
        // filling the spinner did not write a new value back.
        assertEquals(2, activity.viewModel.survey.acRate);
        assertEquals(2, stored().acRate);
    }

    @Test
    public void hidesTheSurveyPartWithNoSurveyOpen() {
        // The main screen is started without any survey open, so the settings screen shows only
        // the app preferences.
        activity = MainScreen.start().get();
        SettingsFragment settings = showSettings();

        assertEquals(View.GONE, settings.surveySettingsLayout.getVisibility());
        // The cycle fields still show the meter's timings.
        assertEquals(String.valueOf(meter.onTimeMs), settings.onTimeEdit.getText().toString());
        assertEquals(String.valueOf(meter.offDelayMs), settings.offDelayEdit.getText().toString());
    }

    @Test
    public void incompleteSitesOnlyFiltersTheTable() throws Exception {
        // After openSurvey, Site 1 is finished and Site 2 is not, so the filter should leave
        // exactly one row.
        openSurvey();
        SettingsFragment settings = showSettings();
        assertEquals(2, tableRows());

        // The click writes pref50213 and filters the table at once; no screen switch is needed.
        settings.incompleteSitesCheck.performClick();
        assertTrue(prefs().getBoolean("pref50213", false));
        assertEquals(1, tableRows());
        // The adapter's items are cast to an ArrayList so that the one remaining row can be read
        // by its site name.
        assertEquals("Site 2", ((java.util.ArrayList<app.data.SurveySite>) activity.siteAdapter.items).get(0).name);

        settings.incompleteSitesCheck.performClick();
        // The default of true passed to getBoolean makes the assertion fail unless false was
        // actually written, rather than the key simply being absent.
        assertFalse(prefs().getBoolean("pref50213", true));
        assertEquals(2, tableRows());
    }

    @Test
    public void eachPreferenceControlWritesItsPrefAndSurvivesSwitchingScreensAndARestart() throws Exception {
        openSurvey();
        SettingsFragment settings = showSettings();
        SurveyViewModel vm = activity.viewModel;

        // Each of these controls starts unset, so a single click or selection turns it on. Every
        // one is then checked in both the prefs file and the view model.
        settings.nearestSiteCheck.performClick();
        settings.autoHideCheck.performClick();
        settings.proximityCheck.performClick();
        // Selecting a fence position only makes sense once the proximity box is on, which is what
        // shows the spinner.
        select(settings.proximitySpinner, 3);
        settings.metricToggle.getButton().performClick();
        select(settings.nextPromptSpinner, 2);
        settings.enableAsFoundCheck.performClick();

        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("pref50214", false) && vm.selectNearestSite);
        assertTrue(prefs.getBoolean("pref50215", false) && vm.autoHideTable);
        assertTrue(prefs.getBoolean("pref50216", false) && vm.checkProximity);
        // Turning the proximity box on is what made the fence spinner visible.
        assertEquals(View.VISIBLE, settings.proximitySpinner.getVisibility());
        assertEquals(3, prefs.getInt("pref50217", 0));
        assertEquals(3, vm.proximityFence);
        assertTrue(prefs.getBoolean("pref50218", false) && vm.metricUnits);
        // "No" is stored as -1.
        assertEquals(-1, prefs.getInt("pref50219", 0));
        assertEquals(-1, vm.nextPromptChoice);
        assertTrue(prefs.getBoolean("pref50220", false) && vm.enableAsFound);

        // Auto-hide: picking a screen from the menu hides the site table.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Voltmeter));
        // The Voltmeter screen is opened from the menu so that auto-hide, which was just turned
        // on, can act on the site table.
        MainScreen.idle();
        assertEquals(View.GONE, activity.siteList.getVisibility());
        settings = showSettings();
        // Showing the settings again must leave the stored fence and next-prompt values as they
        // were, and must map -1 back to spinner position 2.
        assertEquals(3, prefs.getInt("pref50217", 0));
        assertEquals(-1, prefs.getInt("pref50219", 0));
        assertEquals(2, settings.nextPromptSpinner.spinner.getSelectedItemPosition());

        // A new main screen shows the saved values.
        activity = MainScreen.start().get();
        settings = showSettings();
        assertTrue(settings.nearestSiteCheck.isChecked());
        assertTrue(settings.autoHideCheck.isChecked());
        assertTrue(settings.proximityCheck.isChecked());
        assertEquals(3, settings.proximitySpinner.spinner.getSelectedItemPosition());
        assertTrue(settings.metricToggle.getState());
        assertEquals(2, settings.nextPromptSpinner.spinner.getSelectedItemPosition());
    }

    @Test
    public void surveyControlsWriteTheSurveyTheDatabaseAndTheMeter() throws Exception {
        openSurvey();
        SettingsFragment settings = showSettings();
        Survey survey = activity.viewModel.survey;

        // Position 4 of the AC-rate spinner is written to the survey and also to the static rate
        // on DeviceManager.
        select(settings.acRateSpinner, 4);
        // Each click flips a value that openSurvey set or left at its default: interruption goes
        // from true to false, edit-as-displayed from true to false, shunt units from 1 to 0, GPS
        // sync from false to true, and cycle start from false to true.
        settings.currentInterruptionCheck.performClick();
        settings.editAsDisplayedCheck.performClick();
        settings.shuntUnitsToggle.getButton().performClick();
        settings.gpsSyncCheck.performClick();
        settings.cycleStartToggle.getButton().performClick();

        assertEquals(4, survey.acRate);
        assertEquals(4, DeviceManager.acRate);
        assertFalse(survey.interruption);
        assertEquals(View.GONE, settings.interruptionLayout.getVisibility());
        assertFalse(survey.editAsDisplayed);
        // Turning the shunt toggle off stores 0 in shuntUnits.
        assertEquals(0, survey.shuntUnits);
        assertTrue(survey.useGpsSync);
        assertEquals(View.VISIBLE, settings.gpsSyncLayout.getVisibility());
        // Cycle start on = the cycle starts with OFF; the meter's flag is the reverse.
        assertTrue(survey.cycleStartOff);
        assertFalse(DeviceManager.getInstance().settings.autoRange);

        // The same changes must already be in the stored copy of the survey, before the survey is
        // closed.
        Survey saved = stored();
        assertEquals(4, saved.acRate);
        assertFalse(saved.interruption);
        assertFalse(saved.editAsDisplayed);
        assertTrue(saved.cycleStartOff);

        // Closing writes the survey file with the survey's settings.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Close));
        // Closing runs in the background, so the test waits until the view model reports that the
        // survey is closed before it reads the file.
        SiteWorkSurvey.waitFor(() -> !activity.viewModel.surveyOpen);
        // The file path is built from the app's data folder string, the survey name and the .svyx
        // extension, using the same helper the app uses.
        String xml = new String(Files.readAllBytes(new File(app.color.ColorAttrs.buildFilePath(
                activity.getString(R.string.dataFolder), SiteWorkSurvey.NAME, ".svyx")).toPath()), StandardCharsets.UTF_8);
        // The file text is passed as the assertion message, so a failure shows the whole file.
        assertTrue(xml, xml.contains("<interruption>false</interruption>"));
        assertTrue(xml, xml.contains("<editasdisplayed>false</editasdisplayed>"));
        assertTrue(xml, xml.contains("<shuntunits>0</shuntunits>"));
    }

    @Test
    public void cycleTimingsSampleTimeAndLeapSecondsAreCheckedAndApplied() throws Exception {
        openSurvey();
        SettingsFragment settings = showSettings();
        Survey survey = activity.viewModel.survey;

        // Each enter() call commits one field. 150 is below the lower limit, so the off time is
        // expected to come back as 200 in the field, in the survey, in the meter and in the stored
        // survey.
        enter(settings.onTimeEdit, "1200");
        enter(settings.offTimeEdit, "150");
        enter(settings.onDelayEdit, "300");
        enter(settings.offDelayEdit, "100");
        // An on or off time under 200 ms is raised to 200.
        assertEquals("200", settings.offTimeEdit.getText().toString());
        assertEquals(1200, survey.onMillis);
        assertEquals(200, survey.offMillis);
        assertEquals(300, survey.onDelay);
        assertEquals(100, survey.offDelay);
        assertEquals(1200, meter.onTimeMs);
        assertEquals(200, meter.offTimeMs);
        assertEquals(300, meter.onDelayMs);
        assertEquals(100, meter.offDelayMs);
        Survey saved = stored();
        assertEquals(1200, saved.onMillis);
        assertEquals(200, saved.offMillis);
        assertEquals(300, saved.onDelay);
        assertEquals(100, saved.offDelay);

        // Pre-dominant sample time: 200..20000 ms.
        enter(settings.preDomSampleEdit, "30000");
        assertEquals("20000", settings.preDomSampleEdit.getText().toString());
        assertEquals(20000, survey.predomSampleTime);
        assertEquals(20000, meter.intervalMs);
        assertEquals(20000, stored().predomSampleTime);
        enter(settings.preDomSampleEdit, "50");
        assertEquals("200", settings.preDomSampleEdit.getText().toString());
        assertEquals(200, stored().predomSampleTime);

        // Leap seconds go to pref1202; text that is not a number is ignored.
        enter(settings.leapSecondsEdit, "19");
        assertEquals("19", prefs().getString("pref1202", null));
        assertEquals(19, GpsState.current());
        // Entering text that is not a number leaves the stored "19" unchanged.
        enter(settings.leapSecondsEdit, "x");
        assertEquals("19", prefs().getString("pref1202", null));
    }

    @Test
    public void longPressShowsTheControlsHelp() throws Exception {
        openSurvey();
        SettingsFragment settings = showSettings();
        // Each pair is a view and the string resource its long press should show. The Help label
        // comes first so that the screen's own help is covered too.
        Object[][] helps = {
                {settings.getView().findViewById(R.id.txtHelp), R.string.settings_help},
                {settings.nextPromptSpinner.getSpinner(), R.string.next_site_help},
                {settings.proximityCheck, R.string.req_prox_help},
                {settings.proximitySpinner.getSpinner(), R.string.prox_help},
                {settings.incompleteSitesCheck, R.string.incomplete_sites_help},
                {settings.nearestSiteCheck, R.string.nearest_site_help},
                {settings.cycleStartToggle.getButton(), R.string.toggle_start_help},
                {settings.autoHideCheck, R.string.auto_hide_help},
                {settings.onTimeEdit, R.string.on_time_help},
                {settings.offTimeEdit, R.string.off_time_help},
                {settings.leapSecondsEdit, R.string.leap_sec_help},
                {settings.syncWizardButton, R.string.sync_wiz_help},
                {settings.preDomSampleEdit, R.string.predom_sample_help},
                {settings.shuntUnitsToggle.getButton(), R.string.toggle_shunt_units_help},
                {settings.editAsDisplayedCheck, R.string.edit_displayed_help},
                {settings.enableAsFoundCheck, R.string.enable_as_found_help},
        };
        // performLongClick must return true, meaning the long press was handled, and each press
        // must start exactly one message screen. helpShown takes that screen's intent off the
        // queue in order.
        for (Object[] help : helps) {
            assertTrue(((View) help[0]).performLongClick());
            assertEquals(activity.getString((Integer) help[1]), helpShown());
        }
        settings.onDelayEdit.performLongClick();
        // The ON Delay help is compared with literal text rather than with a string resource.
        assertEquals("ON Delay: time in milliseconds after the start of the ON period at which the ON value is read.", helpShown());
        // A click on Help is taken as a long press.
        settings.getView().findViewById(R.id.txtHelp).performClick();
        assertEquals(activity.getString(R.string.settings_help), helpShown());
    }

    String helpShown() {
        // Each call removes the next started intent from the queue, so it must be called once for
        // each help shown, in the same order.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), shown.getComponent().getClassName());
        // The help text travels to MessageActivity in the "Message" extra.
        return shown.getStringExtra("Message");
    }

    @Test
    public void syncWizardStartsOnlyWhileReadingsRun() throws Exception {
        openSurvey();
        SettingsFragment settings = showSettings();
        // The intents started while opening the survey are discarded, so the next intent read is
        // the one started by the wizard button.
        shadowOf(activity).clearNextStartedActivities();

        // No meter: a message instead of the wizard.
        settings.syncWizardButton.performClick();
        MainScreen.idle();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Please connect to a voltmeter before launching the GPS Sync Wizard.", shown.getStringExtra("Message"));

        // Once the meter is connected, the same button starts SyncWizActivity instead of a
        // message.
        Waveforms.connect();
        settings.syncWizardButton.performClick();
        MainScreen.idle();
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(SyncWizActivity.class.getName(), wizard.getComponent().getClassName());
        // The wizard finds the main screen's view model under the key it is handed.
        String key = wizard.getStringExtra("ViewModel");
        // The registry's entry for the key that was handed over must give back the very same view
        // model object, not an equal copy.
        assertSame(activity.viewModel, ViewModelRegistry.instance.entries.get(key).get());
    }
}
