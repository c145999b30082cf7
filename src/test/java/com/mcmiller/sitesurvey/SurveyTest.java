/*
 * Exercises surveys end to end under Robolectric: menu actions on the main activity, the helper
 * screens they start for a result and the background tasks behind them, then the XML codec and
 * database rules underneath. A helper screen is driven by building it from the intent the main
 * activity started (screen), clicking in it (tick, answer) and handing its result back to the
 * host. waitFor then idles the main looper until the task's visible effect appears. Files are
 * written with SurveyXmlCodec.saveSurvey and read back through parse, which imports them into the
 * database and reloads the stored survey.
 */
package com.mcmiller.sitesurvey;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.mcmlibs.SelectionActivity;
import com.pelsavik.android.tss.TSSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.prefs.PrefStore;

import app.ui.AlertHelper;
import app.data.GpsFix;
import app.data.Prompt;
import app.data.Reading;
import app.data.SensorConfig;
import app.data.SurveySite;
import app.data.SiteNote;
import app.data.Survey;
import app.database.DatabaseHelper;
import app.database.LocationSchema;
import app.database.PictureSchema;
import app.database.PromptColumns;
import app.database.ReadingColumns;
import app.database.RemedialColumns;
import app.database.RemedialListColumns;
import app.database.SiteColumns;
import app.database.SurveyDatabase;
import app.survey.SurveyViewModel;
import app.survey.SurveyXmlCodec;
import util.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Surveys: the database, open (with question 104), close, export, delete, the start-up questions
 * 102 and 103, saves made while surveying; then the codec and database rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /** The helper is a static singleton; each test has its own application and data folder. */
    @Before
    public void freshDatabase() {
        // Cleared before each test's first database use, so the helper is built anew for that
        // test's application.
        DatabaseHelper.instance = null;
    }

    // ---------------------------------------------------------------- what the app does

    @Test
    public void databaseHasEveryTableTheCodeQueries() {
        MainScreen.start();
        SurveyDatabase db = new SurveyDatabase();
        db.openWritableDatabase();
        // Each projection sits at the same index as its table; a query throws if a table or a
        // listed column is missing, and each cursor is closed at once.
        String[][] projections = {
                PrefStore.surveyColumnNames(), SiteColumns.columns(), PromptColumns.columns(), ReadingColumns.columns(),
                RemedialColumns.columns(), RemedialListColumns.columns(), LocationSchema.columnNames(),
                PictureSchema.columnNames(), {"rowid", AlertHelper.techColumns[1].name}};
        String[] tables = {"Surveys", "Sites", "Prompts", "Readings", "Remedials", "RemedialList",
                "Locations", "Pictures", "Techs"};
        for (int i = 0; i < tables.length; i++)
            db.db.query(tables[i], projections[i], null, null, null, null, null).close();
        // At least one trigger must exist; the export test relies on the database's triggers
        // stamping times.
        Cursor triggers = db.db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'trigger'", null);
        triggers.moveToFirst();
        assertTrue(triggers.getInt(0) > 0);
        triggers.close();
    }

    @Test
    public void openFromTheMenuShowsTheSurveysSites() {
        TSSActivity activity = MainScreen.start().get();
        // Saving only writes the file; the menu open is what imports it.
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));

        openFromMenu(activity, "Ridge");

        assertEquals(Arrays.asList("TP 1", "TP 2"), shownSites(activity));
    }

    @Test
    public void anUnreadableFileIsNotOpened() throws IOException {
        TSSActivity activity = MainScreen.start().get();
        try (FileWriter out = new FileWriter(surveyFile("Broken"))) {
            out.write("this is not a survey");
        }
        // Nothing is ticked: the broken file is the only one in this test's fresh folder.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Open));
        SelectionActivity picker = screen(activity, SelectionActivity.class);
        answer(activity, picker, R.id.btnSelect);
        waitFor(() -> !progressShowing(), "the open task");

        assertFalse(activity.viewModel.isSurveyOpen());
        assertTrue(shownSites(activity).isEmpty());
        // A rowId of -1 from loadSurveyByName means no survey by that name is stored.
        assertEquals(-1, SurveyDatabase.loadSurveyByName("Broken").rowId);
    }

    @Test
    public void reopeningANewerFileAsksAboutThePicturesAndDeletesThem() {
        TSSActivity activity = MainScreen.start().get();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));
        openFromMenu(activity, "Ridge");
        // A picture row tied to the first stored site, so its removal can be observed.
        addPicture(activity.viewModel.survey.sites.get(0).rowId);
        // A newer copy of the file arrives in the survey folder.
        assertTrue(surveyFile("Ridge").setLastModified(System.currentTimeMillis() + 60_000));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Open));
        SelectionActivity picker = screen(activity, SelectionActivity.class);
        answer(activity, picker, R.id.btnSelect);
        MessageActivity question = screen(activity, MessageActivity.class);
        // Subject 104 shows that the app found the file newer than its stored copy.
        assertEquals(104, question.subject);
        answer(activity, question, R.id.btnCancel); // "Delete"
        waitFor(() -> !progressShowing(), "the open task");

        assertEquals(Arrays.asList("TP 1", "TP 2"), shownSites(activity));
        // Choosing delete removed the stored pictures, yet the sites still open from the file.
        assertEquals(0, count("Pictures"));
    }

    @Test
    public void closeEmptiesTheTable() {
        TSSActivity activity = MainScreen.start().get();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));
        openFromMenu(activity, "Ridge");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Close));
        // The close runs in the background, so it waits for both the survey state and the list's
        // adapter to clear.
        waitFor(() -> !activity.viewModel.isSurveyOpen() && activity.siteList.getAdapter() == null, "the close");

        assertTrue(shownSites(activity).isEmpty());
    }

    @Test
    public void exportWritesTheSurveyAndOffersItToShare() throws Exception {
        TSSActivity activity = MainScreen.start().get();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));
        openFromMenu(activity, "Ridge");
        // A reading logged after the file was written must reach the exported file. The file is
        // dated a minute back, as the database's triggers stamp whole seconds.
        File file = surveyFile("Ridge");
        assertTrue(file.setLastModified(System.currentTimeMillis() - 60_000));
        Prompt prompt = activity.viewModel.survey.sites.get(1).prompts.get(0);
        // Instance 2 matches the readings twoSiteSurvey assigns, which come back as laterReading.
        Reading logged = reading(2, "-1.234", null);
        logged.promptRowId = prompt.rowId;
        // promptRowId ties the reading to the stored prompt of the second site.
        SurveyDatabase.insertOrUpdateReadingNow(logged);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Export));
        SelectionActivity picker = screen(activity, SelectionActivity.class);
        answer(activity, picker, R.id.btnSelect);
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda hand the found chooser out to the test.
        waitFor(() -> (chooser[0] = startedChooser(activity)) != null, "the share chooser");

        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly one stream: only the survey ticked in the picker is offered.
        assertEquals(1, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        assertEquals("com.mcmiller.sitesurvey.provider", streams.get(0).getAuthority());
        assertTrue(streams.get(0).getPath().endsWith("/Ridge.svyx"));
        // The written file opens again to the same sites, with the logged reading.
        SurveyDatabase.deleteSurveyByName("Ridge");
        Survey again = parse(file, "Ridge");
        assertEquals(Arrays.asList("TP 1", "TP 2"), names(again));
        assertEquals("-1.234", again.sites.get(1).prompts.get(0).laterReading.onValue);
    }

    @Test
    public void deleteRemovesTheChosenFileAndItsBackup() {
        TSSActivity activity = MainScreen.start().get();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Valley"));
        openFromMenu(activity, "Ridge");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Delete));
        SelectionActivity picker = screen(activity, SelectionActivity.class);
        // Only Ridge is ticked, and it is the survey currently open; Valley must survive.
        tick(picker, "Ridge");
        answer(activity, picker, R.id.btnSelect);
        waitFor(() -> "Files successfully deleted".equals(ShadowToast.getTextOfLatestToast()), "the delete");

        assertFalse(surveyFile("Ridge").exists());
        assertTrue(surveyFile("Valley").exists());
        assertEquals(-1, SurveyDatabase.loadSurveyByName("Ridge").rowId);
    }

    @Test
    public void startUpRecoversTheFilesOfBackedUpSurveys() {
        // Leaves a survey stored in the database with no file behind it.
        backUpAndRemoveFile("Ridge");

        TSSActivity activity = MainScreen.start().get();
        MessageActivity question = screen(activity, MessageActivity.class);
        // Question 103 comes up at start-up when stored surveys lack their files; here btnCancel
        // means recover and btnOK means delete.
        assertEquals(103, question.subject);
        answer(activity, question, R.id.btnCancel); // "Recover"
        waitFor(() -> "File recovery succeeded".equals(ShadowToast.getTextOfLatestToast()), "the recovery");

        assertEquals(Arrays.asList("TP 1", "TP 2"), names(parse(surveyFile("Ridge"), "Ridge")));
    }

    @Test
    public void startUpDeletesTheBackupsOfRemovedFiles() {
        backUpAndRemoveFile("Ridge");

        TSSActivity activity = MainScreen.start().get();
        MessageActivity question = screen(activity, MessageActivity.class);
        assertEquals(103, question.subject);
        answer(activity, question, R.id.btnOK); // "Delete"
        waitFor(() -> "Database clean-up succeeded".equals(ShadowToast.getTextOfLatestToast()), "the clean-up");

        // Choosing delete removes the stored survey and leaves no file recreated.
        assertEquals(-1, SurveyDatabase.loadSurveyByName("Ridge").rowId);
        assertFalse(surveyFile("Ridge").exists());
    }

    @Test
    public void startUpOffersToOpenTheLastSurveyAndOpensTheOneItNamed() {
        // Eastgate, then Northfield, was open; Eastgate's file is gone, its backup left.
        TSSActivity first = MainScreen.start().get();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Eastgate"));
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Northfield"));
        openFromMenu(first, "Eastgate");
        first.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Close));
        // Waits for the progress dialog as well, so the close has fully ended before the next
        // open.
        waitFor(() -> !first.viewModel.isSurveyOpen() && !progressShowing(), "the close");
        SystemClock.sleep(1100); // LastModified counts whole seconds
        // Northfield, opened last, is the survey the next start should offer.
        openFromMenu(first, "Northfield");
        // Removing Eastgate's file makes the next start ask question 103 before 102.
        assertTrue(surveyFile("Eastgate").delete());

        TSSActivity activity = MainScreen.start().get();
        // Recovery has to finish before the next question is looked for.
        answer(activity, screen(activity, MessageActivity.class), R.id.btnCancel); // 103: "Recover"
        waitFor(() -> "File recovery succeeded".equals(ShadowToast.getTextOfLatestToast()), "the recovery");
        MessageActivity question = screen(activity, MessageActivity.class);
        assertEquals(102, question.subject);
        // The offer names Northfield, the survey opened last, even though Eastgate was just
        // recovered.
        assertEquals("Would you like to open Northfield?", question.getIntent().getStringExtra("Message"));
        answer(activity, question, R.id.btnOK);
        waitFor(() -> activity.viewModel.isSurveyOpen() && !progressShowing(), "the open task");

        assertEquals("Northfield", activity.viewModel.survey.surveyName);
        assertEquals(Arrays.asList("TP 1", "TP 2"), shownSites(activity));
    }

    // ---------------------------------------------------------------- rules it rests on

    @Test
    public void aSurveyComesBackFromItsFileAsItWasWritten() {
        MainScreen.start();
        Survey survey = twoSiteSurvey("Ridge");
        SurveySite site = survey.sites.get(0);
        Prompt onOff = site.prompts.get(0);
        onOff.config.voltageRange = 7; // 570 VDC
        onOff.config.style = 1;
        onOff.config.dotMandated = true;
        // An instance 0 reading comes back as firstReading, while twoSiteSurvey's instance 2
        // reading stays the laterReading.
        onOff.assignReading(reading(0, "-0.91", "-0.83"));
        // A reading holding only a remark; it returns as the laterReading of the second prompt.
        Reading remark = new Reading();
        remark.instance = 3;
        remark.remark = "No access";
        site.prompts.get(1).assignReading(remark);
        SiteNote note = new SiteNote(-1);
        note.setRemediation("Replace anode");
        note.setRemarks("east side");
        site.notes.add(note);
        Prompt calculated = survey.sites.get(1).prompts.get(1);
        // A calculated prompt with its own shunt multiplier and offset; after the reload the
        // effective values are exactly 500 and 0.25.
        calculated.config.calculated = true;
        calculated.config.shuntMultiplier = 500;
        calculated.config.electrodeOffset = 0.25;

        assertTrue(SurveyXmlCodec.saveSurvey(survey));
        Survey back = parse(surveyFile("Ridge"), "Ridge");

        assertEquals("Pat", back.techName);
        assertEquals(Arrays.asList("TP 1", "TP 2"), names(back));
        SurveySite site1 = back.sites.get(0);
        assertEquals("Line A", site1.pipeline);
        // Derived in twoSiteSurvey from the site number: 10.0 + 1 = 11.0 and 45.0 + 1 = 46.0.
        assertEquals(11.0, site1.milepost, 0);
        assertEquals(46.0, site1.location.latitude, 0);
        Prompt p1 = site1.prompts.get(0);
        assertEquals(7, p1.config.voltageRange);
        assertEquals(1, p1.config.style);
        assertTrue(p1.config.dotMandated);
        assertEquals("-0.91", p1.firstReading.onValue);
        assertEquals("-0.83", p1.firstReading.offValue);
        assertEquals("-0.85", p1.laterReading.onValue);
        assertEquals("-0.8", p1.laterReading.offValue);
        // The read date of 1_700_000_000_000 ms survives the file to the millisecond.
        assertEquals(new Date(1_700_000_000_000L), p1.laterReading.readDate);
        assertEquals(45.5, p1.laterReading.fix.latitude, 0);
        assertEquals("No access", site1.prompts.get(1).laterReading.remark);
        assertEquals(1, site1.notes.size());
        assertEquals("Replace anode", site1.notes.get(0).remediation);
        assertEquals("east side", site1.notes.get(0).remarks);
        SensorConfig shunt = back.sites.get(1).prompts.get(1).config;
        assertEquals(500, shunt.getEffectiveMultiplier(), 0);
        assertEquals(0.25, shunt.getEffectiveOffset(), 0);
    }

    @Test
    public void reopeningAChangedFileDropsWhatTheFileNoLongerHolds() {
        MainScreen.start();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));
        // The first import stores both sites, all four prompts and two readings.
        parse(surveyFile("Ridge"), "Ridge");
        Survey changed = twoSiteSurvey("Ridge");
        // Site 2 goes, the first prompt loses its reading and the second prompt is removed.
        changed.sites.remove(1);
        changed.sites.get(0).prompts.get(0).laterReading = null;
        changed.sites.get(0).prompts.remove(1);
        SurveyXmlCodec.saveSurvey(changed);

        Survey back = parse(surveyFile("Ridge"), "Ridge");

        assertEquals(Arrays.asList("TP 1"), names(back));
        assertEquals(1, back.sites.get(0).prompts.size());
        assertTrue(back.sites.get(0).prompts.get(0).getReadings().isEmpty());
        // The row counts show the rows were deleted from the tables, not just left out of the
        // loaded survey.
        assertEquals(1, count("Sites"));
        assertEquals(1, count("Prompts"));
        assertEquals(0, count("Readings"));
    }

    @Test
    public void savesMadeWhileSurveyingReachTheDatabase() {
        MainScreen.start();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));
        Survey survey = parse(surveyFile("Ridge"), "Ridge");
        Prompt prompt = survey.sites.get(0).prompts.get(1);
        // Two readings of the same instance logged on a prompt that had none; the loaded survey
        // must show the later value.
        for (String value : new String[]{"-1.0", "-1.1"}) {
            Reading logged = reading(2, value, null);
            logged.promptRowId = prompt.rowId;
            SurveyDatabase.insertOrUpdateReadingNow(logged);
        }
        SurveySite clone = survey.sites.get(0).clone();
        // A positive return means the clone was stored as a new site row.
        assertTrue(SurveyDatabase.insertOrUpdateSite(clone, false) > 0);

        Survey back = SurveyDatabase.loadSurveyByName("Ridge");

        assertEquals(3, count("Readings"));
        assertEquals("-1.1", site(back, "TP 1").prompts.get(1).laterReading.onValue);
        // The clone is a third site, carrying both prompts of the site it copied.
        assertEquals(3, back.sites.size());
        assertEquals(2, site(back, "TP 1_clone").prompts.size());
    }

    /** Saves the survey "Ridge" with a remedial note on its first site. */
    private static void saveRidgeWithANote() {
        Survey survey = twoSiteSurvey("Ridge");
        SiteNote note = new SiteNote(-1);
        note.setRemediation("Replace anode");
        survey.sites.get(0).notes.add(note);
        SurveyXmlCodec.saveSurvey(survey);
    }

    @Test
    public void deletingASurveyDeletesEverythingItHolds() {
        MainScreen.start();
        saveRidgeWithANote();
        Survey stored = parse(surveyFile("Ridge"), "Ridge");
        addPicture(stored.sites.get(0).rowId);
        // Each table must hold at least one row first, or the empty counts below would prove
        // nothing.
        for (String table : new String[]{"Sites", "Prompts", "Readings", "Locations", "Remedials", "Pictures"})
            assertTrue(table, count(table) > 0);

        // One survey deleted, and every dependent row in the listed tables goes with it.
        assertEquals(1, SurveyDatabase.deleteSurveyByName("Ridge"));

        for (String table : new String[]{"Sites", "Prompts", "Readings", "Locations", "Remedials", "Pictures"})
            assertEquals(table, 0, count(table));
    }

    @Test
    public void upgradeFromVersion2KeepsTheReadingsAndAddsPictures() {
        MainScreen.start();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));
        parse(surveyFile("Ridge"), "Ridge");
        // A version 2 database: no Pictures table.
        SurveyDatabase old = new SurveyDatabase();
        old.openWritableDatabase();
        // Dropping Pictures and setting the version to 2 leaves the file in the shape the test
        // name gives version 2.
        old.db.execSQL("DROP TABLE Pictures");
        old.db.setVersion(2);
        old.close();
        // Clearing the helper makes the next load open the file again, at version 2.
        DatabaseHelper.instance = null;

        Survey back = SurveyDatabase.loadSurveyByName("Ridge");

        Reading later = back.sites.get(0).prompts.get(0).laterReading;
        assertEquals("-0.85", later.onValue);
        assertEquals(45.5, later.fix.latitude, 0);
        // Inserting a picture succeeds only because the Pictures table exists again after the
        // load.
        addPicture(back.sites.get(0).rowId);
        assertEquals(1, count("Pictures"));
    }

    /** A stored note is saved again as itself: a reread file adds no copy, an edit is kept. */
    @Test
    public void savingAStoredSurveyAgainKeepsEachNoteOnceWithItsEdit() {
        MainScreen.start();
        saveRidgeWithANote();
        parse(surveyFile("Ridge"), "Ridge");

        // Parsing the same file a second time must not duplicate the stored note.
        Survey back = parse(surveyFile("Ridge"), "Ridge");
        assertEquals(1, back.sites.get(0).notes.size());
        back.sites.get(0).notes.get(0).setRemediation("Clean bond");
        // Saves the edited note back over its own row rather than adding one.
        SurveyDatabase.insertOrUpdateSurvey(back, false);

        List<SiteNote> notes = SurveyDatabase.loadSurveyByName("Ridge").sites.get(0).notes;
        assertEquals(1, notes.size());
        assertEquals("Clean bond", notes.get(0).remediation);
    }

    /** Saved in a comma-decimal locale, or dated in microseconds elsewhere, a file opens to its values. */
    @Test
    public void aFileFromACommaLocaleOrWithMicrosecondTimesOpensToItsValues() throws IOException {
        TSSActivity activity = MainScreen.start().get();
        Locale locale = Locale.getDefault();
        // Germany's locale uses a comma for the decimal point; the finally restores the default so
        // later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge")));
        } finally {
            Locale.setDefault(locale);
        }
        java.nio.file.Path file = surveyFile("Ridge").toPath();
        String xml = new String(java.nio.file.Files.readAllBytes(file), "UTF-8");
        // Gives the written time six fraction digits; only the first three count, so .123456 reads
        // as 123 ms past 1_700_000_000_000.
        java.nio.file.Files.write(file, xml.replace(":20.000Z<", ":20.123456Z<").getBytes("UTF-8"));

        openFromMenu(activity, "Ridge");

        Reading later = activity.viewModel.survey.sites.get(0).prompts.get(0).laterReading;
        assertEquals("-0.85", later.onValue);
        assertEquals(new Date(1_700_000_000_123L), later.readDate);
    }

    /** A file cut short is not opened, and the open ends instead of waiting for its end tags. */
    @Test
    public void aFileCutShortIsNotOpened() throws IOException {
        TSSActivity activity = MainScreen.start().get();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey("Ridge"));
        java.nio.file.Path file = surveyFile("Ridge").toPath();
        byte[] xml = java.nio.file.Files.readAllBytes(file);
        // Keeps only the first half of the bytes, ending the file in the middle of its elements.
        java.nio.file.Files.write(file, Arrays.copyOf(xml, xml.length / 2));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Open));
        answer(activity, screen(activity, SelectionActivity.class), R.id.btnSelect);
        waitFor(() -> !progressShowing(), "the open task");

        assertFalse(activity.viewModel.isSurveyOpen());
    }

    /** A prompt left without a config by a failed import still saves as a file that opens. */
    @Test
    public void aPromptWithoutAConfigStillSavesAFileThatOpens() {
        MainScreen.start();
        Survey survey = twoSiteSurvey("Ridge");
        // A null config on the first prompt of site 1.
        survey.sites.get(0).prompts.get(0).config = null;

        assertTrue(SurveyXmlCodec.saveSurvey(survey));

        assertEquals(Arrays.asList("TP 1", "TP 2"), names(parse(surveyFile("Ridge"), "Ridge")));
    }

    /**
     * Inserts a picture row straight into the table on its own connection, closed afterwards.
     */
    static void addPicture(int siteRowId) {
        SurveyDatabase db = new SurveyDatabase();
        db.openWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("SiteID", siteRowId);
        values.put("GUID", "picture-guid");
        values.put("Bitmap", new byte[]{1, 2, 3});
        assertTrue(db.insertRow("Pictures", values) > 0);
        db.close();
    }

    /**
     * The table name is joined into the SQL, so it takes only the fixed names these tests pass.
     */
    static int count(String table) {
        SurveyDatabase db = new SurveyDatabase();
        db.openWritableDatabase();
        // The cursor closes before the finally closes the connection.
        try (Cursor cursor = db.db.rawQuery("SELECT count(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Two sites, each with two prompts; the first prompt of each has a reading. */
    static Survey twoSiteSurvey(String name) {
        // Fields derive from the site and prompt numbers: site 2 is "TP 2" at milepost 12.0 and
        // latitude 47.0, and its first prompt has appId "P21".
        Survey survey = new Survey();
        survey.surveyName = name;
        survey.techName = "Pat";
        for (int s = 1; s <= 2; s++) {
            SurveySite site = new SurveySite();
            site.siteId = s;
            site.appId = "S" + s;
            site.guid = "site-guid-" + s;
            site.name = "TP " + s;
            site.pipeline = "Line A";
            site.milepost = 10.0 + s;
            site.location.latitude = 45.0 + s;
            site.location.longitude = -93.0;
            for (int p = 1; p <= 2; p++) {
                Prompt prompt = new Prompt();
                prompt.promptId = p;
                prompt.appId = "P" + s + p;
                prompt.guid = "prompt-guid-" + s + p;
                prompt.name = "P/S " + p;
                if (p == 1)
                    prompt.assignReading(reading(2, "-0.85", "-0.80"));
                site.prompts.add(prompt);
            }
            survey.addSite(site);
        }
        return survey;
    }

    /**
     * A fixed date and GPS fix, so assertions can compare them exactly; off may be null.
     */
    static Reading reading(int instance, String on, String off) {
        Reading reading = new Reading();
        reading.instance = instance;
        reading.onValue = on;
        reading.offValue = off;
        reading.readDate = new Date(1_700_000_000_000L);
        reading.fix = new GpsFix();
        reading.fix.latitude = 45.5;
        reading.fix.longitude = -93.5;
        return reading;
    }

    static File surveyFile(String name) {
        // A survey's file is its name with ".svyx" in the app's data folder.
        return new File(FileHelper.buildPath(SurveyViewModel.dataFolder(), name, ".svyx"));
    }

    /** Reads a survey file through the app's importer and returns what the database then holds. */
    static Survey parse(File file, String name) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // parseSurveyDocument reads from this static parser, which nextTag first moves to the
            // root element.
            SurveyXmlCodec.parser = android.util.Xml.newPullParser();
            SurveyXmlCodec.parser.setInput(in, null);
            SurveyXmlCodec.parser.nextTag();
            assertNotNull(SurveyXmlCodec.parseSurveyDocument(name, false));
        } catch (Exception e) {
            // Any read or parse failure turns into a test failure.
            throw new AssertionError(e);
        }
        // Returns what the database now holds, not the parser's own result.
        return SurveyDatabase.loadSurveyByName(name);
    }

    static SurveySite site(Survey survey, String name) {
        for (SurveySite site : survey.sites)
            if (name.equals(site.name))
                return site;
        // The first site with the name wins; none at all fails the test.
        throw new AssertionError("no site " + name);
    }

    static List<String> names(Survey survey) {
        List<String> names = new ArrayList<>();
        for (SurveySite site : survey.sites)
            names.add(site.name);
        return names;
    }

    /** A survey the app opened once, whose file the user then removed (a previous run). */
    static void backUpAndRemoveFile(String name) {
        // Opening the file stores the survey in the database, so deleting the file afterwards
        // leaves only the stored copy.
        TSSActivity earlier = MainScreen.start().get();
        SurveyXmlCodec.saveSurvey(twoSiteSurvey(name));
        openFromMenu(earlier, name);
        assertTrue(surveyFile(name).delete());
    }

    static void openFromMenu(TSSActivity activity, String name) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_Open));
        SelectionActivity picker = screen(activity, SelectionActivity.class);
        // The name must be offered, or tick would be given an index of -1.
        assertTrue(Arrays.asList(picker.choices).contains(name));
        tick(picker, name);
        answer(activity, picker, R.id.btnSelect);
        waitFor(() -> activity.viewModel.isSurveyOpen() && !progressShowing(), "the open task");
    }

    /** The helper screen the main screen started for a result, run with its intent. */
    static <T extends Activity> T screen(TSSActivity host, Class<T> type) {
        // peek leaves the request queued, so answer can take it with
        // getNextStartedActivityForResult; call screen before answer.
        Intent intent = shadowOf(host).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the host's intent, so extras such as the question's subject and message reach
        // it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the row of a choice on the selection screen. */
    static void tick(SelectionActivity picker, String choice) {
        ListView list = picker.listView;
        int index = Arrays.asList(picker.choices).indexOf(choice);
        // Asks the adapter for the row's view and clicks it, as a tap on that row would.
        list.getAdapter().getView(index, null, list).performClick();
    }

    /** Clicks a button of the helper screen and hands its result back to the main screen. */
    static void answer(TSSActivity host, Activity screen, int buttonId) {
        // Takes the request screen peeked at before clicking, since the click finishes the helper
        // with its result.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        screen.findViewById(buttonId).performClick();
        ShadowActivity result = shadowOf(screen);
        // Delivers the helper's result code and data to the host, then idles so its handler runs.
        shadowOf(host).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        MainScreen.idle();
    }

    /** The chooser among the screens the activity started, or null. */
    static Intent startedChooser(Activity activity) {
        Intent started;
        // Intents that are not choosers are consumed and dropped, so a later call will not see
        // them again.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction()))
                return started;
        }
        return null;
    }

    static boolean progressShowing() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog counts as the progress dialog; with no dialog at all this is false.
        return dialog != null && dialog.isShowing();
    }

    /** The app's tasks run on background threads; this idles the main looper until they are done. */
    static void waitFor(BooleanSupplier done, String what) {
        // Up to 200 rounds of 50 ms, about ten seconds; the looper is idled before each check so
        // results posted from the background land first.
        for (int i = 0; i < 200; i++) {
            MainScreen.idle();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the rounds run out.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The site names in the rows of the main screen's table. */
    static List<String> shownSites(TSSActivity activity) {
        ViewGroup table = activity.siteList;
        // A measure and layout pass at 1000 by 4000 pixels makes the list create its row views,
        // which getChildCount then counts.
        table.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 1000, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView name = table.getChildAt(i).findViewById(R.id.txtName);
            // Rows whose name view is missing, hidden or empty are not counted as sites.
            if (name != null && name.getVisibility() == View.VISIBLE && name.getText().length() > 0)
                names.add(name.getText().toString());
        }
        return names;
    }
}
