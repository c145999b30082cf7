/*
 * Robolectric tests of site work on the main screen, run against surveys built and opened by
 * SiteWorkSurvey. They select a site, drive its prompt rows, and answer the dialogs and helper
 * screens that logging, skipping, deleting, remedials, pictures, cloning and config editing start.
 * Most results are checked twice: on screen, and again in what SurveyDatabase holds after the
 * survey is reloaded. The first group of tests follows normal use. The second pins rules such as
 * limits, the proximity fence, As-Found handling, the next-prompt question and recreation of the
 * activity.
 */
package com.mcmiller.sitesurvey;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.android.mcmlibs.MenuActivity;
import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.mcmlibs.PromptActivity;
import com.pelsavik.android.tss.TSSActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import app.data.Prompt;
import app.data.Reading;
import app.data.SensorConfig;
import app.data.SurveySite;
import app.data.SiteNote;
import app.data.Survey;
import app.database.SurveyDatabase;
import app.math.MeasurementResult;
import app.settings.LoggedReadingView;
import app.settings.PromptView;
import app.settings.RemedialDetailView;
import app.survey.ConfigEditorFragment;
import app.survey.PictureNoteFragment;
import app.survey.RemedialDialogFragment;
import app.survey.SiteClonerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Site work on the main screen: SiteFragment, its prompt rows and the dialogs they open. */
@RunWith(RobolectricTestRunner.class)
public class SiteWorkTest {

    // ---------------------------------------------------------------- helpers

    private static void fix(TSSActivity activity, double lat, double lon) {
        // A fix is sent into the activity's location callback the same way a real GPS update would
        // arrive, and the looper is idled so the distance and the clone defaults see it.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(1000);
        location.setExtras(new Bundle());
        activity.onLocationUpdate(location);
        MainScreen.idle();
    }

    /**
     * The view is looked up by id and cast to TextView, so the id must belong to a text view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        MainScreen.idle();
    }

    /** Opens a survey of n sites and selects the first. */
    private static TSSActivity siteShown(Survey survey) {
        TSSActivity activity = SiteWorkSurvey.open(survey);
        SiteWorkSurvey.select(activity, 0);
        return activity;
    }

    private static PromptView row(TSSActivity activity, int prompt) {
        // Prompt rows are indexed in the same order as the site's prompts: 0 is the manual-entry
        // prompt and 1 is the meter prompt.
        return activity.surveyFragment.promptRows.get(prompt);
    }

    private static void type(TSSActivity activity, int prompt, String value) {
        ((EditText) row(activity, prompt).findViewById(R.id.editManualReading)).setText(value);
    }

    private static LoggedReadingView logged(PromptView row) {
        ViewGroup container = row.findViewById(R.id.readingContainer);
        // The first child of the reading container is the newest logged reading, and null means
        // the prompt has none.
        return container.getChildCount() == 0 ? null : (LoggedReadingView) container.getChildAt(0);
    }

    private static Prompt stored(int site, int prompt) {
        // The survey is reloaded from the database on every call, so each check sees only what was
        // actually saved.
        return SurveyDatabase.loadSurveyByName(SiteWorkSurvey.NAME).sites.get(site).prompts.get(prompt);
    }

    private static Fragment child(TSSActivity activity, String tag) {
        // Idling first commits any pending fragment transaction; otherwise a dialog that was just
        // opened would not be found by its tag yet.
        MainScreen.idle();
        return activity.surveyFragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    // ---------------------------------------------------------------- what the app does

    @Test
    public void showsTheSelectedSiteAndStoresTheCurrentFixInIt() {
        // Site 2 is selected rather than Site 1, so the test also checks that the fragment shows
        // the site that was picked and not the first one.
        TSSActivity activity = SiteWorkSurvey.open(SiteWorkSurvey.build(2));
        SiteWorkSurvey.select(activity, 1);
        fix(activity, 45.0, -93.0);
        View view = activity.surveyFragment.requireView();
        assertEquals("Site 2", text(view, R.id.txtSiteName));
        assertEquals("Line 2", text(view, R.id.txtPipeline));
        assertEquals("200.0", text(view, R.id.txtStation));
        // Site 2's milepost is 1.5 × 2 = 3.0, and the screen shows it with six decimal places.
        assertEquals("3.000000", text(view, R.id.txtMilepost));
        assertEquals("Near the valve 2", text(view, R.id.txtDescription));
        // 0.02 degrees of latitude due north is about 2224 m, 7297 ft, 1.4 mi
        assertEquals("1.4 mi N", text(view, R.id.txtDistance));

        // Update writes the current fix into the selected site. The site count stays at 2, so
        // updating changes the existing site and adds no new one.
        click(view, R.id.btnUpdate);
        assertEquals("45.000000", text(view, R.id.txtLatitude));
        Survey stored = SurveyDatabase.loadSurveyByName(SiteWorkSurvey.NAME);
        assertEquals(45.0, stored.sites.get(1).location.latitude, 1e-9);
        assertEquals(2, stored.sites.size());
    }

    @Test
    public void logsATypedReadingAndAMeterReadingThatOutliveCloseAndOpen() {
        // The typed reading goes to the manual prompt, and the meter reading goes to the meter
        // prompt after its row has been expanded.
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        type(activity, 0, "-0.85");
        click(row(activity, 0), R.id.btnLogReading);
        assertEquals("Logged Read", text(logged(row(activity, 0)), R.id.txtType));
        // the Next Prompt question (4): No
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnCancel);

        click(row(activity, 1), R.id.txtExpand);
        // The meter result is built by hand and marked as done, so the row has a finished reading
        // to log.
        MeasurementResult reading = new MeasurementResult();
        reading.measuredValue = -1.125;
        reading.style = 2;
        reading.startTime = 5000;
        reading.done = true;
        activity.onReadingReceived(reading);
        MainScreen.idle();
        click(row(activity, 1), R.id.btnLogReading);
        assertEquals("Logged Read", text(logged(row(activity, 1)), R.id.txtType));

        // The survey is closed and reopened, and the readings are then checked on the reloaded
        // survey rather than on the objects that logged them.
        activity.closeSurvey();
        SiteWorkSurvey.waitFor(() -> !activity.viewModel.surveyOpen);
        activity.openSurvey(SiteWorkSurvey.NAME);
        SiteWorkSurvey.waitFor(() -> activity.viewModel.surveyOpen);
        SurveySite site = activity.viewModel.survey.sites.get(0);
        assertEquals(-0.85, Double.parseDouble(site.prompts.get(0).laterReading.onValue), 1e-9);
        assertEquals(-1.125, Double.parseDouble(site.prompts.get(1).laterReading.onValue), 1e-9);
    }

    @Test
    public void skipsAPromptWithAReason() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(1));
        // Skip asks for a reason in PromptActivity. The reason typed there becomes the skip's
        // remark and appears in the logged row.
        click(row(activity, 0), R.id.btnSkip);
        SiteWorkSurvey.answer(activity, PromptActivity.class, R.id.btnOK, "Flooded");
        LoggedReadingView shown = logged(row(activity, 0));
        assertEquals("Skipped", text(shown, R.id.txtType));
        assertEquals("Flooded", text(shown, R.id.txtV1));
        Reading skip = stored(0, 0).laterReading;
        // A skip is stored with instance 3. A typed reading gets instance 2, as
        // aReadingLoggedOverASkipDropsTheSkip shows.
        assertEquals(3, skip.instance);
        assertEquals("Flooded", skip.remark);
    }

    @Test
    public void deletesALoggedReading() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        type(activity, 0, "-0.85");
        click(row(activity, 0), R.id.btnLogReading);
        // Deleting asks for confirmation, and only the OK answer removes the reading from both the
        // row and the database.
        click(logged(row(activity, 0)), R.id.imgDelete);
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        assertNull(logged(row(activity, 0)));
        assertNull(stored(0, 0).laterReading);
    }

    @Test
    public void addsEditsAndDeletesARemedial() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(1));
        click(activity.surveyFragment.requireView(), R.id.imgRemedial);
        RemedialDialogFragment dialog = (RemedialDialogFragment) child(activity, "Remedial");
        View root = dialog.requireView();
        ((EditText) root.findViewById(R.id.editTextInput)).setText("Replace anode");
        ((EditText) root.findViewById(R.id.editRemarks)).setText("east side");
        // Ticking Save Input stores the typed remediation in the list of choices, which is why the
        // edit dialog later offers it as option 0.
        click(root, R.id.chkSaveInput);
        click(root, R.id.txtAddRemedial);
        // The remedial row is placed first in allRows, ahead of the prompt rows.
        RemedialDetailView remedialRow = (RemedialDetailView) activity.surveyFragment.allRows.get(0);
        assertEquals("Replace anode", text(remedialRow, R.id.txtRemediation));
        assertEquals(View.GONE, remedialRow.content.getVisibility());    // the selected prompt is the open row
        click(remedialRow, R.id.txtExpand);
        assertEquals(View.VISIBLE, remedialRow.content.getVisibility());

        click(remedialRow, R.id.imgEdit);
        dialog = (RemedialDialogFragment) child(activity, "Remedial");
        // the typed remediation was saved to the list, so it is now a listed choice
        assertEquals("Replace anode", dialog.options.get(0));
        ((EditText) dialog.requireView().findViewById(R.id.editRemarks)).setText("west side");
        click(dialog.requireView(), R.id.txtAddRemedial);
        // Saving the edit must change the existing note rather than add a second one, because the
        // test reads notes.get(0).
        SiteNote note = SurveyDatabase.loadSurveyByName(SiteWorkSurvey.NAME).sites.get(0).notes.get(0);
        assertEquals("Replace anode", note.remediation);
        assertEquals("west side", note.remarks);

        click(activity.surveyFragment.allRows.get(0), R.id.imgDelete);
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        // Once the remedial is deleted, the first row is no longer a remedial row, and the stored
        // site has no notes left.
        assertFalse(activity.surveyFragment.allRows.get(0) instanceof RemedialDetailView);
        assertTrue(SurveyDatabase.loadSurveyByName(SiteWorkSurvey.NAME).sites.get(0).notes.isEmpty());
    }

    /** Adds a picture through imgCamera → the photo picker (no camera app here) → its note. */
    private static void addPicture(TSSActivity activity, String noteText) throws Exception {
        // The 8 by 8 PNG gives the picker a real image file to return.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "valve.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(activity.surveyFragment.requireView(), R.id.imgCamera);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker's result is delivered directly as the file's Uri, and the note dialog then
        // opens for that picture.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        MainScreen.idle();
        PictureNoteFragment note = (PictureNoteFragment) child(activity, "PictureNote");
        ((EditText) note.requireView().findViewById(R.id.editNote)).setText(noteText);
        click(note.requireView(), R.id.txtSavePictureNote);
    }

    /** The first item of the site's picture row. */
    private static View pictureItem(TSSActivity activity) {
        RecyclerView pictures = activity.surveyFragment.allRows.get(0).findViewById(R.id.rvPictures);
        // The picture list has to be measured and laid out before getChildAt can return an item.
        pictures.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pictures.layout(0, 0, 800, 800);
        return pictures.getChildAt(0);
    }

    @Test
    public void addsAPictureFromThePickerWithANoteThenEditsAndDeletesIt() throws Exception {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(1));
        addPicture(activity, "Valve box");
        View item = pictureItem(activity);
        assertEquals("Valve box", text(item, R.id.txtNote));
        // The note is checked in the Pictures table as well as in the item shown on screen.
        assertEquals("Valve box", pictureNote());

        click(item, R.id.imgEdit);
        PictureNoteFragment note = (PictureNoteFragment) child(activity, "PictureNote");
        ((EditText) note.requireView().findViewById(R.id.editNote)).setText("Valve box, lid broken");
        click(note.requireView(), R.id.txtSavePictureNote);
        assertEquals("Valve box, lid broken", pictureNote());

        // The item view found before the edit is used again, so the test relies on the edit
        // leaving that view in place.
        click(item, R.id.imgDelete);
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        assertNull(pictureNote());
        // Deleting the only picture also clears the site's hasPictures flag.
        assertFalse(activity.surveyFragment.site.hasPictures);
    }

    @Test
    public void takesAPictureWithTheCameraFromThePictureMenu() throws Exception {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(1));
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity with an IMAGE_CAPTURE filter in the DEFAULT category is registered, so
        // that image-capture intents resolve to it. With a camera present, imgCamera offers a menu
        // instead of going straight to the picker.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter("android.media.action.IMAGE_CAPTURE");
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        // The camera and storage permissions are granted in advance, so no permission request
        // comes between the menu and the capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(activity.surveyFragment.requireView(), R.id.imgCamera);
        SiteWorkSurvey.answer(activity, MenuActivity.class, menu -> {
            RecyclerView items = menu.findViewById(R.id.rvMenu);
            items.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            items.layout(0, 0, 800, 800);
            items.getChildAt(1).performClick();     // Camera
        });
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // The output Uri must come from the app's own provider authority, so the camera writes to
        // a location that the app controls.
        Uri output = capture.getParcelableExtra("output");
        assertEquals("com.mcmiller.sitesurvey.provider", output.getAuthority());
        // the camera app writes the picture where it was asked to
        try (FileOutputStream out = new FileOutputStream(activity.surveyFragment.pendingPicturePath)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        MainScreen.idle();
        PictureNoteFragment note = (PictureNoteFragment) child(activity, "PictureNote");
        ((EditText) note.requireView().findViewById(R.id.editNote)).setText("Rectifier");
        click(note.requireView(), R.id.txtSavePictureNote);
        assertEquals("Rectifier", pictureNote());
    }

    private static String pictureNote() {
        SurveyDatabase db = new SurveyDatabase();
        db.openWritableDatabase();
        // This reads the Note of the first row in Pictures, or returns null when the table is
        // empty. The finally block closes the database even when the query fails.
        try (android.database.Cursor c = db.db.rawQuery("SELECT Note FROM Pictures", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void clonesASiteAtMyLocation() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        // The fix is sent before the cloner opens, so that My Location can copy 45.5 and -93.25
        // into the clone.
        fix(activity, 45.5, -93.25);
        // A long press on a site row opens SiteCloner, not a click.
        SiteWorkSurvey.row(activity, 0).findViewById(R.id.testPointLayout).performLongClick();
        MainScreen.idle();
        SiteClonerFragment cloner = (SiteClonerFragment) activity.getSupportFragmentManager().findFragmentByTag("SiteCloner");
        View root = cloner.requireView();
        ((EditText) root.findViewById(R.id.editSiteName)).setText("Site 1B");
        click(root, R.id.imgMyLocation);
        click(root, R.id.txtSaveClone);
        assertEquals(3, activity.siteAdapter.getItemCount());
        Survey stored = SurveyDatabase.loadSurveyByName(SiteWorkSurvey.NAME);
        SurveySite clone = null;
        for (SurveySite site : stored.sites)
            if (site.name.equals("Site 1B"))
                clone = site;
        assertEquals(45.5, clone.location.latitude, 1e-9);
        // The clone copies both of the source site's prompts.
        assertEquals(2, clone.prompts.size());
    }

    @Test
    public void editsAPromptConfigAndSavesIt() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(1));
        click(row(activity, 1), R.id.txtExpand);
        click(row(activity, 1), R.id.imgSettings);
        ConfigEditorFragment editor = (ConfigEditorFragment) child(activity, "Editor");
        MainScreen.idle();
        // The Milli box starts unticked, because the prompt builder sets displayMillis to false,
        // so one click turns it on.
        click(editor.voltmeterFragment.requireView(), R.id.checkMilli);
        click(editor.requireView(), R.id.txtSaveConfig);
        assertTrue(stored(0, 1).config.displayMillis);
        // Saving also marks the config as dirty.
        assertTrue(stored(0, 1).config.dirty);
    }

    @Test
    public void enterManuallyLetsAMeterPromptTakeATypedReading() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(1));
        click(row(activity, 1), R.id.txtExpand);
        click(row(activity, 1), R.id.imgSettings);
        // Enter Manually shows the manual entry fields on a meter prompt, so a typed value can be
        // logged in place of a meter reading.
        click(child(activity, "Editor").requireView(), R.id.btnEnterManually);
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.manualReadingsLayout).getVisibility());
        type(activity, 1, "-1.3");
        click(row(activity, 1), R.id.btnLogReading);
        assertEquals(-1.3, Double.parseDouble(stored(0, 1).laterReading.onValue), 1e-9);
    }

    @Test
    public void cancellingTheConfigEditorKeepsTheConfig() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(1));
        click(row(activity, 1), R.id.txtExpand);
        click(row(activity, 1), R.id.imgSettings);
        ConfigEditorFragment editor = (ConfigEditorFragment) child(activity, "Editor");
        click(editor.voltmeterFragment.requireView(), R.id.checkMilli);
        click(editor.requireView(), R.id.txtCancelEdit);
        // After Cancel, neither the in-memory config nor the stored one has changed.
        assertFalse(activity.viewModel.currentPrompt.config.displayMillis);
        assertFalse(stored(0, 1).config.displayMillis);
    }

    @Test
    public void nextPromptMovesOnThenToTheNextSite() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        type(activity, 0, "-0.85");
        click(row(activity, 0), R.id.btnLogReading);
        // Answering OK to the Next Prompt question opens prompt 2 of the same site.
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        assertTrue(row(activity, 1).expanded);

        click(row(activity, 1), R.id.btnSkip);
        SiteWorkSurvey.answer(activity, PromptActivity.class, R.id.btnOK, "No access");
        // With both prompts of Site 1 done, the next OK moves on to Site 2.
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        assertEquals("Site 2", text(activity.surveyFragment.requireView(), R.id.txtSiteName));
    }

    // ---------------------------------------------------------------- rules it rests on

    /** The picture list is shared between sites; a site's first picture must show that site's list. */
    @Test
    public void aSitesFirstPictureShowsThatSitesPictures() throws Exception {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        addPicture(activity, "Site 1 valve");
        SiteWorkSurvey.select(activity, 1);
        addPicture(activity, "Site 2 valve");
        assertEquals("Site 2 valve", text(pictureItem(activity), R.id.txtNote));
    }

    /** The cloner refuses a latitude beyond 90 and, in a comma-decimal locale, takes the figures it shows. */
    @Test
    public void theClonerRefusesALatitudeBeyondNinetyAndTakesItsFiguresInACommaLocale() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        // The fix is sent before the locale changes; imgMyLocation later copies 45.5 from it into
        // the clone.
        fix(activity, 45.5, -93.25);
        Locale locale = Locale.getDefault();
        // In the German locale numbers are shown with a comma, so a milepost of 1.5 appears as
        // 1,5. Saving must still read it back as 1.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            SiteWorkSurvey.row(activity, 0).findViewById(R.id.testPointLayout).performLongClick();
            MainScreen.idle();
            View root = activity.getSupportFragmentManager().findFragmentByTag("SiteCloner").requireView();
            ((EditText) root.findViewById(R.id.editLat)).setText("95.5");
            ((EditText) root.findViewById(R.id.editLong)).setText("-93.25");
            click(root, R.id.txtSaveClone);
            // A latitude of 95.5 is over 90, so the save is refused and the site count stays at 2.
            assertEquals(2, activity.siteAdapter.getItemCount());
            click(root, R.id.imgMyLocation);
            click(root, R.id.txtSaveClone);
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
        SurveySite clone = null;
        for (SurveySite site : SurveyDatabase.loadSurveyByName(SiteWorkSurvey.NAME).sites)
            if (site.name.equals("Site 1_clone"))
                clone = site;
        assertEquals(1.5, clone.milepost, 0);
        assertEquals(45.5, clone.location.latitude, 1e-9);
    }

    /** Recreated with a dialog open, the main screen closes it: the cloner, the config editor, a picture's note. */
    @Test
    public void aRecreatedMainScreenClosesTheOpenDialog() throws Exception {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        SiteWorkSurvey.row(activity, 0).findViewById(R.id.testPointLayout).performLongClick();
        // The cloner was open when the activity was recreated, and the new activity must not show
        // it.
        activity = recreated(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SiteCloner"));

        SiteWorkSurvey.select(activity, 0);
        click(row(activity, 1), R.id.txtExpand);
        click(row(activity, 1), R.id.imgSettings);
        // The config editor is left open over the recreate, and the next step has to be able to
        // select a site, so nothing in the editor may block it.
        activity = recreated(activity);

        SiteWorkSurvey.select(activity, 0);
        addPicture(activity, "Valve box");
        click(pictureItem(activity), R.id.imgEdit);
        SurveyDatabase db = new SurveyDatabase();   // the picture is gone while its note is open
        db.openWritableDatabase();
        // All stored pictures are deleted while the picture's note dialog is still open, so the
        // recreated screen has no picture for that note.
        db.db.delete("Pictures", null, null);
        db.close();
        activity = recreated(activity);
        assertNull(child(activity, "PictureNote"));
    }

    private static TSSActivity recreated(TSSActivity activity) {
        activity.recreate();
        MainScreen.idle();
        // recreate() replaces the activity object, and the new one is read from
        // TSSActivity.current.
        return TSSActivity.current;
    }

    /** Apply to all reaches every prompt of the config, past prompts of other configs. */
    @Test
    public void applyToAllReachesEveryPromptOfTheConfig() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        // Site 1's meter prompt uses config 2. Apply to All must reach Site 2's prompt 2, which
        // also has cfgId 2, and leave Site 2's prompt 1, which has cfgId 1, unchanged.
        click(row(activity, 1), R.id.txtExpand);
        click(row(activity, 1), R.id.imgSettings);
        ConfigEditorFragment editor = (ConfigEditorFragment) child(activity, "Editor");
        click(editor.voltmeterFragment.requireView(), R.id.checkMilli);
        click(editor.requireView(), R.id.chkApplyToAll);
        click(editor.requireView(), R.id.txtSaveConfig);
        assertTrue(stored(1, 1).config.displayMillis);
        assertFalse(stored(1, 0).config.displayMillis);
    }

    /** Logging again asks to replace (7); with As-Found kept, the old reading becomes As Found. */
    @Test
    public void replacingAReadingKeepsTheOldOneAsFound() {
        // pref50220 is the As-Found preference, which SettingsTest ties to enableAsFoundCheck. It
        // is set before the survey opens.
        app.prefs.PrefStore.putBoolean("pref50220", true);
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        type(activity, 0, "-0.85");
        click(row(activity, 0), R.id.btnLogReading);
        // Cancel answers No to the Next Prompt question, so prompt 1 stays open for a second
        // entry.
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnCancel);
        type(activity, 0, "-0.9");
        click(row(activity, 0), R.id.btnLogReading);
        Intent question = SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        assertEquals(7, question.getIntExtra("Subject", -1));
        Prompt prompt = stored(0, 0);
        assertEquals(-0.9, Double.parseDouble(prompt.laterReading.onValue), 1e-9);
        // The new value -0.9 becomes laterReading, and the replaced -0.85 moves to secondReading,
        // shown as the second row in the container.
        assertEquals(-0.85, Double.parseDouble(prompt.secondReading.onValue), 1e-9);
        assertEquals("As Found", text(((ViewGroup) row(activity, 0).findViewById(R.id.readingContainer)).getChildAt(1), R.id.txtType));
    }

    /** With the proximity check on, a fix outside the fence asks (2) before logging. */
    @Test
    public void outsideTheFenceAsksBeforeLogging() {
        // pref50216 turns on the proximity check and is set before the main screen starts.
        app.prefs.PrefStore.putBoolean("pref50216", true);
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        // The fix is 0.01 degrees of latitude, about 1112 m, south of Site 1, which puts it
        // outside the fence.
        fix(activity, 45.0, -93.0);
        type(activity, 0, "-0.85");
        click(row(activity, 0), R.id.btnLogReading);
        // Cancel on question 2 means nothing is stored. The second attempt answers OK and logs the
        // reading anyway.
        Intent question = SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnCancel);
        assertEquals(2, question.getIntExtra("Subject", -1));
        assertNull(stored(0, 0).laterReading);

        click(row(activity, 0), R.id.btnLogReading);
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        assertEquals(-0.85, Double.parseDouble(stored(0, 0).laterReading.onValue), 1e-9);
    }

    /** An entry outside the prompt's limits, or empty, asks (3); Retake logs nothing. */
    @Test
    public void criteriaRefuseAnOutOfLimitOrEmptyEntryUntilLoggedAnyway() {
        Survey survey = SiteWorkSurvey.build(1);
        // A minimum of -1.0 makes -1.2 too low. Both that value and an empty entry lead to
        // question 3.
        survey.sites.get(0).prompts.get(0).config.flagMin = -1.0;
        TSSActivity activity = siteShown(survey);
        type(activity, 0, "-1.2");
        click(row(activity, 0), R.id.btnLogReading);
        Intent question = SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnCancel);
        assertEquals(3, question.getIntExtra("Subject", -1));
        assertTrue(question.getStringExtra("Message").contains("less than minimum (-1.0)"));
        type(activity, 0, "");
        click(row(activity, 0), R.id.btnLogReading);
        question = SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnCancel);
        assertTrue(question.getStringExtra("Message").contains("not numeric"));
        assertNull(stored(0, 0).laterReading);

        type(activity, 0, "-1.2");
        click(row(activity, 0), R.id.btnLogReading);
        // OK on the same question logs the value that is outside the limit.
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        assertEquals(-1.2, Double.parseDouble(stored(0, 0).laterReading.onValue), 1e-9);
    }

    /** A meter reading is refused without data, over range, or without the off value an On/Off prompt needs. */
    @Test
    public void meterReadingsAreRefusedWhenMissingOverRangeOrWithoutTheOffValue() {
        Survey survey = SiteWorkSurvey.build(1);
        // Style 1 is On/Off, so a reading needs an off value as well as an on value.
        survey.sites.get(0).prompts.get(1).config.style = 1;    // On/Off
        TSSActivity activity = siteShown(survey);
        click(row(activity, 1), R.id.txtExpand);
        assertEquals("No Reading Data", refusal(activity));

        MeasurementResult reading = new MeasurementResult();
        // 1.2E23 is an on value large enough to be refused as invalid.
        reading.measuredValue = 1.2E23;
        activity.onReadingReceived(reading);
        MainScreen.idle();
        assertEquals("Invalid On Value", refusal(activity));

        // No new result is sent in; the object already handed to the activity is changed in place.
        // The expected message shows that the next log attempt gets past the on-value check to the
        // missing off value.
        reading.measuredValue = -1.1;
        assertEquals("No Off Value", refusal(activity));
        assertNull(stored(0, 1).laterReading);
    }

    private static String refusal(TSSActivity activity) {
        click(row(activity, 1), R.id.btnLogReading);
        // Refusals are plain messages started without a result, so they are read with
        // getNextStartedActivity.
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        return message.getStringExtra("Message");
    }

    /** Next Prompt's "Remember this choice" stores the answer, so the question is not asked again. */
    @Test
    public void aRememberedNextPromptAnswerIsNotAskedAgain() {
        TSSActivity activity = siteShown(SiteWorkSurvey.build(2));
        type(activity, 0, "-0.85");
        click(row(activity, 0), R.id.btnLogReading);
        SiteWorkSurvey.answer(activity, MessageActivity.class, question -> {
            // Ticking the option box before OK stores the answer, so it is not asked again.
            question.findViewById(R.id.checkOption).performClick();
            question.findViewById(R.id.btnOK).performClick();
        });
        assertTrue(row(activity, 1).expanded);
        click(row(activity, 1), R.id.btnSkip);
        SiteWorkSurvey.answer(activity, PromptActivity.class, R.id.btnOK, "No access");
        // After the skip, no question is waiting for a result, yet the screen still moves on to
        // Site 2.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals("Site 2", text(activity.surveyFragment.requireView(), R.id.txtSiteName));
    }

    /** A reading logged over a skip replaces the skip; the skip never becomes As Found. */
    @Test
    public void aReadingLoggedOverASkipDropsTheSkip() {
        app.prefs.PrefStore.putBoolean("pref50220", true);
        TSSActivity activity = siteShown(SiteWorkSurvey.build(1));
        click(row(activity, 0), R.id.btnSkip);
        SiteWorkSurvey.answer(activity, PromptActivity.class, R.id.btnOK, "Flooded");
        // Cancel answers No to the Next Prompt question that follows the skip, so the same prompt
        // can take the typed reading.
        SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnCancel);    // next prompt: No
        type(activity, 0, "-0.85");
        click(row(activity, 0), R.id.btnLogReading);
        Intent question = SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnOK);
        assertTrue(question.getStringExtra("Message").contains("previously skipped"));
        Prompt prompt = stored(0, 0);
        // The typed reading has instance 2. secondReading stays null, because a skip is not kept
        // as As Found even with pref50220 on.
        assertEquals(2, prompt.laterReading.instance);
        assertNull(prompt.secondReading);
    }

    /** When no site has an open prompt left, logging ends with "Route Complete" instead of moving on. */
    @Test
    public void theLastOpenPromptOfTheRouteEndsWithRouteComplete() {
        Survey survey = SiteWorkSurvey.build(1);
        // With only the manual prompt left on a single site, logging it leaves no open prompt
        // anywhere on the route.
        survey.sites.get(0).prompts.remove(1);
        TSSActivity activity = siteShown(survey);
        type(activity, 0, "-0.85");
        click(row(activity, 0), R.id.btnLogReading);
        assertEquals("Route Complete", shadowOf(activity).getNextStartedActivity().getStringExtra("Message"));
        // Route Complete is the only screen started; no Next Prompt question follows it.
        assertNull(shadowOf(activity).getNextStartedActivity());    // no Next Prompt question
    }

    /** A survey whose first prompt is a list selection with the given help text. */
    private static Survey listSurvey(String options) {
        Survey survey = SiteWorkSurvey.build(1);
        // Source 3 makes the first prompt a list selection, and its help text supplies the
        // options.
        survey.sites.get(0).prompts.get(0).config.source = 3;
        survey.sites.get(0).prompts.get(0).config.helpText = options;
        return survey;
    }

    /** A list prompt without options opens and asks for a choice on logging. */
    @Test
    public void aListPromptWithoutOptionsOpensAndAsksForAChoice() {
        TSSActivity activity = siteShown(listSurvey(""));
        click(row(activity, 0), R.id.btnLogReading);
        // An empty option string still opens the prompt, and logging then asks for a choice.
        assertEquals("No Selection Made", shadowOf(activity).getNextStartedActivity().getStringExtra("Message"));
    }

    /** A list prompt logs its selected option's value even while manual entry is on (Enter Manually). */
    @Test
    public void aListPromptLogsItsChoiceWhileManualEntryIsOn() {
        TSSActivity activity = siteShown(listSurvey("|Good:1"));
        // The option "Good:1" is logged by the value after the colon, "1". Manual entry is turned
        // on through prompt 2's editor first, and the view model then reports that it is busy.
        click(row(activity, 1), R.id.imgSettings);
        click(child(activity, "Editor").requireView(), R.id.btnEnterManually);
        assertTrue(activity.viewModel.isBusy());
        click(row(activity, 0), R.id.btnLogReading);
        assertEquals("1", stored(0, 0).laterReading.onValue);
    }

    /** A skipped list prompt shows its reason, as any skipped prompt does. */
    @Test
    public void aSkippedListPromptShowsTheReason() {
        TSSActivity activity = siteShown(listSurvey("|Good:1|Bad:2"));
        click(row(activity, 0), R.id.btnSkip);
        SiteWorkSurvey.answer(activity, PromptActivity.class, R.id.btnOK, "Flooded");
        assertEquals("Flooded", text(logged(row(activity, 0)), R.id.txtV1));
    }

    /** An On/Off prompt with only a maximum On-Off difference checks the difference. */
    @Test
    public void aMaximumDifferenceAloneIsChecked() {
        Survey survey = SiteWorkSurvey.build(1);
        survey.sites.get(0).prompts.get(0).config.style = 1;
        // With only a maximum difference set, on -1.0 and off -0.5 differ by 0.5. That is more
        // than 0.1, so logging is stopped and nothing is stored.
        survey.sites.get(0).prompts.get(0).config.flagMaxDiff = 0.1;
        TSSActivity activity = siteShown(survey);
        type(activity, 0, "-1.0");
        ((EditText) row(activity, 0).findViewById(R.id.editManualReading2)).setText("-0.5");
        click(row(activity, 0), R.id.btnLogReading);
        Intent question = SiteWorkSurvey.answer(activity, MessageActivity.class, R.id.btnCancel);
        assertTrue(question.getStringExtra("Message"), question.getStringExtra("Message")
                .contains("On-Off difference (0.5) is greater than maximum (0.1)"));
        assertNull(stored(0, 0).laterReading);
    }

    /** A survey read from JSON keeps a prompt config's fractional shunt multiplier and electrode offset. */
    @Test
    public void aSurveyFromJsonKeepsFractionalShuntAndOffsetValues() throws Exception {
        // A delta of 0 means 2.5 and 0.5 must come through exactly as read from the JSON, with no
        // rounding.
        Survey survey = new Survey(new JSONObject("{\"survey\":{\"sites\":[{\"prompts\":[{\"config\":"
                + "{\"shuntMultiplier\":2.5,\"electrodeOffset\":0.5}}]}]}}"));
        SensorConfig config = survey.sites.get(0).prompts.get(0).config;
        assertEquals(2.5, config.shuntMultiplier, 0);
        assertEquals(0.5, config.electrodeOffset, 0);
    }
}
