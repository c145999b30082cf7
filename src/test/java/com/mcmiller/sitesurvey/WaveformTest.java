/*
 * Robolectric tests for the waveform chart in three places: the fragment inside the main
 * TSSActivity, the standalone WaveformActivity opened from the main menu, and the sync wizard's
 * chart. Most tests start the main screen, connect the meter with Waveforms.connect, open the
 * chart from a menu item, feed it readings and then poll the views with waitFor before asserting.
 * Recording tests follow a fixed order: Record, answer the name prompt, feed readings, wait for
 * the pending queue to drain, press Record again to stop, then wait for the manifest. The
 * connection is shared test state and is torn down after every test.
 */
package com.mcmiller.sitesurvey;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.mcmlibs.SelectionActivity;
import com.pelsavik.android.tss.SyncWizActivity;
import com.pelsavik.android.tss.TSSActivity;
import com.pelsavik.android.tss.WaveformActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.DeviceManager;
import app.settings.WaveformFragment;
import app.settings.WaveformSampleView;
import app.settings.WaveformViewHolder;
import app.util.AppUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaveformTest {
    // Waveforms in the main screen's fragment and in WaveformActivity.

    @After
    public void disconnect() {
        // Runs after every test, including failed ones, so each test's Waveforms.connect starts
        // from a disconnected meter.
        Waveforms.disconnect();
    }

    static WaveformSampleView bar(WaveformFragment wave, int position) {
        // The cast and field read assume the row at this position is bound;
        // findViewHolderForAdapterPosition returns null for rows that are not, and this line would
        // then throw. Position 0 is the newest sample.
        return ((WaveformViewHolder) wave.recyclerView.findViewHolderForAdapterPosition(position)).sampleView;
    }

    @Test
    public void fragmentSamplesTheMeterForTheSetLengthAndShowsCountMaxAndMin() throws Exception {
        TSSActivity activity = MainScreen.start().get();
        Waveforms.connect();
        shadowOf(activity).clickMenuItem(R.id.menu_Waveform);
        MainScreen.idle();
        WaveformFragment wave = activity.waveformFragment;

        // The field starts at "10", the length shown before any edits.
        EditText length = wave.waveLengthEdit;
        length.getText().append("5"); // 105 s is over the limit: the key is refused
        assertEquals("10", length.getText().toString());
        length.getText().clear();
        length.getText().append("3");
        // Starting the chart raises the typed 3 to 5, the shortest length, and turns the button
        // into Pause.
        wave.startButton.performClick();
        assertEquals("5", length.getText().toString());
        assertEquals(activity.getString(R.string.pause), wave.startButton.getText().toString());

        // nine readings a second apart; the five-second window keeps the last six
        for (int i = 0; i < 9; i++) {
            // Times run from 1,000,000 to 1,008,000 ms. The six kept are i = 3..8, so the newest
            // (i = 8, even) is 1.5 V and the one before it (i = 7) is 0.5 V.
            Waveforms.reading(i % 2 == 0 ? 1.5 : 0.5, 1_000_000L + i * 1000L);
        }
        // The readings reach the views only after processing, so the test polls the count label
        // rather than asserting at once.
        Waveforms.waitFor(() -> wave.readCountView.getText().toString().endsWith(" 6"));
        assertEquals(6, wave.waveAdapter.getItemCount());
        assertEquals(activity.getString(R.string.max) + " 1.500", wave.maxView.getText().toString());
        assertEquals(activity.getString(R.string.min) + " 0.500", wave.minView.getText().toString());
        // the newest bar (1.5 V) reaches the max line, the one before (0.5 V) the min line
        assertTrue(wave.pixelMin > wave.pixelMax);
        // Screen y grows downward, so the min line has the larger pixel value.
        assertEquals(wave.pixelMax, bar(wave, 0).onPoint);
        assertEquals(wave.pixelMin, bar(wave, 1).onPoint);

        // A second click pauses the chart. The reading sent while paused is not added, so the
        // count stays at six.
        wave.startButton.performClick();
        assertEquals(activity.getString(R.string.start), wave.startButton.getText().toString());
        Waveforms.reading(1.0, 1_009_000L);
        MainScreen.idle();
        assertEquals(6, wave.waveAdapter.getItemCount());

        ((Spinner) wave.rangeSpinner.getSpinner()).setSelection(3);
        ((Spinner) wave.modeSpinner.getSpinner()).setSelection(1);
        // Idling lets the spinner selection callbacks run. After that, DeviceManager holds range 3
        // and rate level 1, and with mode 1 chosen the length field is disabled.
        MainScreen.idle();
        assertEquals(3, DeviceManager.getRange());
        assertEquals(1, DeviceManager.getRateLevel());
        assertFalse(wave.waveLengthEdit.isEnabled());
    }

    @Test
    public void fragmentRecordsANamedCsvWithAManifestEntryCancelStopsAndClearEmpties() throws Exception {
        TSSActivity activity = MainScreen.start().get();
        Waveforms.connect();
        shadowOf(activity).clickMenuItem(R.id.menu_Waveform);
        MainScreen.idle();
        WaveformFragment wave = activity.waveformFragment;
        wave.startButton.performClick();

        // The button reads Stop Recording as soon as it is clicked, before any name has been
        // given.
        wave.recordButton.performClick();
        assertEquals(activity.getString(R.string.stop_recording), wave.recordButton.getText().toString());
        Waveforms.answerPrompt(activity, "pipeA");
        Waveforms.reading(1.25, 2_000_000L);
        Waveforms.reading(-0.75, 2_000_500L);
        // The CSV is named after the answer to the prompt, in the vmlite folder.
        File csv = new File(AppUtils.getFilePath("vmlite", "pipeA", ".csv"));
        // Waits until the ring buffer is drained, so both readings are in the file before
        // recording stops.
        Waveforms.waitFor(() -> wave.ringBuffer.isEmpty() && csv.length() > 60);
        wave.recordButton.performClick();
        File manifest = new File(AppUtils.getFilePath("vmlite", "waveformManifest", ".txt"));
        // Stopping the recording is what adds the name to the manifest, so the test waits for that
        // file to exist and have content.
        Waveforms.waitFor(() -> manifest.exists() && manifest.length() > 0);

        // Row IDs start at 0 and the waveform ID is 1. The time is written as a double, and the
        // off columns stay empty for on-only readings.
        assertEquals(Arrays.asList("RowID,WaveformID,On Voltage,On Sample Time,Off Voltage,Off Sample Time",
                "0,1,1.25,2000000.0,,", "1,1,-0.75,2000500.0,,"), Waveforms.lines(csv));
        assertEquals(Arrays.asList("pipeA"), Waveforms.lines(manifest));
        assertEquals(activity.getString(R.string.record), wave.recordButton.getText().toString());

        // A second Record whose prompt is cancelled with null leaves nothing pending and puts the
        // button back to Record.
        wave.recordButton.performClick();
        Waveforms.answerPrompt(activity, null);
        assertFalse(wave.recordPending);
        assertEquals(activity.getString(R.string.record), wave.recordButton.getText().toString());

        // Recording does not clear the chart, so both readings are still listed until Clear is
        // pressed.
        assertEquals(2, wave.waveAdapter.getItemCount());
        wave.clearButton.performClick();
        assertEquals(0, wave.waveAdapter.getItemCount());
    }

    @Test
    public void waveformScreenOpensFromTheMainScreenAndStartsRecordsClearsAndGoesBack() throws Exception {
        WaveformActivity wave = openWaveformScreen();

        wave.startButton.performClick();
        // After start the screen shows its default length of 10.
        assertEquals("10", wave.lengthInput.getText().toString());
        Waveforms.sample(1.5, 3_000_000L);
        Waveforms.sample(0.5, 3_001_000L);
        // The screen takes samples through Waveforms.sample rather than reading; both samples stay
        // in the 10 s window.
        assertEquals(2, wave.adapter.getItemCount());
        assertEquals(wave.getString(R.string.max) + " 1.500", wave.maxTxt.getText().toString());
        assertEquals(wave.getString(R.string.min) + " 0.500", wave.minTxt.getText().toString());

        wave.recordButton.performClick();
        Waveforms.answerPrompt(wave, "siteB");
        Waveforms.sample(1.25, 3_002_000L);
        // Here the folder comes from the dataFolder string resource, while the fragment tests use
        // the literal "vmlite".
        File csv = new File(AppUtils.getFilePath(wave.getString(R.string.dataFolder), "siteB", ".csv"));
        // This screen's pending writes sit in recordQueue, so the wait checks that queue instead
        // of a ring buffer.
        Waveforms.waitFor(() -> wave.recordQueue.isEmpty() && csv.length() > 60);
        wave.recordButton.performClick();
        File manifest = new File(AppUtils.getFilePath(wave.getString(R.string.dataFolder), "waveformManifest", ".txt"));
        Waveforms.waitFor(() -> manifest.exists() && manifest.length() > 0);
        // Only the sample taken after recording began is written. The two earlier samples are
        // absent, and row IDs start again at 0.
        assertEquals(Arrays.asList("RowID,WaveformID,On Voltage,On Sample Time,Off Voltage,Off Sample Time",
                "0,1,1.25,3002000.0,,"), Waveforms.lines(csv));
        assertEquals(Arrays.asList("siteB"), Waveforms.lines(manifest));

        wave.clearButton.performClick();
        assertEquals(0, wave.adapter.getItemCount());
        // The back button finishes the screen.
        wave.findViewById(R.id.backButton).performClick();
        assertTrue(wave.isFinishing());
    }

    /** The waveform screen as the main screen's menu opens it, with the meter connected. */
    static WaveformActivity openWaveformScreen() {
        // A Robolectric menu click only records the started intent, so the intent is read back
        // here and the activity is built by hand.
        ActivityController<TSSActivity> main = MainScreen.start();
        Waveforms.connect();
        shadowOf(main.get()).clickMenuItem(R.id.menu_WaveformRecorder);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Confirms that the Waveform Recorder item targets WaveformActivity before the intent is
        // used.
        assertEquals(WaveformActivity.class.getName(), opened.getComponent().getClassName());
        return cover(main, opened);
    }

    /** The waveform screen starts over the main screen, which Android then stops. */
    static WaveformActivity cover(ActivityController<TSSActivity> main, Intent opened) {
        // Pausing the main screen before building the new one, and stopping it after setup,
        // follows the order Android uses when one activity covers another.
        main.pause();
        WaveformActivity wave = Robolectric.buildActivity(WaveformActivity.class, opened).setup().get();
        main.stop();
        // Runs any work posted during those lifecycle calls before the screen is returned.
        MainScreen.idle();
        return wave;
    }

    /** Starts the main screen's waveform fragment with the meter connected. */
    static WaveformFragment openWaveformFragment(TSSActivity activity) {
        Waveforms.connect();
        shadowOf(activity).clickMenuItem(R.id.menu_Waveform);
        MainScreen.idle();
        // Returns the fragment the activity stores once the menu item has shown it; the caller
        // must already have started the main screen.
        return activity.waveformFragment;
    }

    @Test
    public void waveformFilesAreListedWithTheSurveysForExportAndDelete() throws Exception {
        TSSActivity activity = MainScreen.start().get();
        // A new install: nothing to list.
        for (int menu : new int[] { R.id.menu_Export, R.id.menu_Delete }) {
            // With no files, Export and Delete both show the "No Surveys Found" message, and OK
            // dismisses it.
            shadowOf(activity).clickMenuItem(menu);
            MessageActivity message = SurveyTest.screen(activity, MessageActivity.class);
            assertEquals("No Surveys Found", message.getIntent().getStringExtra("Message"));
            SurveyTest.answer(activity, message, R.id.btnOK);
        }

        for (String name : new String[] { "pipeC", "pipeD" }) {   // as two recordings leave them
            // Writes header-only CSVs and adds each name through updateManifest2, giving the same
            // file state a recording leaves without running one.
            Files.write(new File(AppUtils.getFilePath("vmlite", name, ".csv")).toPath(),
                    Arrays.asList("RowID,WaveformID,On Voltage,On Sample Time,Off Voltage,Off Sample Time"));
            WaveformFragment.updateManifest2(name);
        }

        shadowOf(activity).clickMenuItem(R.id.menu_Export);
        SelectionActivity picker = SurveyTest.screen(activity, SelectionActivity.class);
        // The picker lists the waveforms in manifest order.
        assertArrayEquals(new String[] { "pipeC", "pipeD" }, picker.choices);
        SurveyTest.answer(activity, picker, R.id.btnSelect);   // the first is preselected
        // A one-element array lets the polling lambda store the chooser it finds, since a lambda
        // can only capture effectively final locals.
        Intent[] chooser = new Intent[1];
        SurveyTest.waitFor(() -> (chooser[0] = SurveyTest.startedChooser(activity)) != null, "the share chooser");
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the selected file is shared, as a content URI under the app's provider authority.
        assertEquals(1, streams.size());
        assertEquals("com.mcmiller.sitesurvey.provider", streams.get(0).getAuthority());
        assertTrue(streams.get(0).getPath(), streams.get(0).getPath().endsWith("/vmlite/pipeC.csv"));

        shadowOf(activity).clickMenuItem(R.id.menu_Delete);
        picker = SurveyTest.screen(activity, SelectionActivity.class);
        // For delete, pipeC is ticked explicitly rather than taken from the preselection.
        SurveyTest.tick(picker, "pipeC");
        SurveyTest.answer(activity, picker, R.id.btnSelect);
        // The delete finishes asynchronously and ends with a toast, so the test waits for that
        // text before checking the file.
        SurveyTest.waitFor(() -> "Files successfully deleted".equals(ShadowToast.getTextOfLatestToast()), "the delete");
        assertFalse(new File(AppUtils.getFilePath("vmlite", "pipeC", ".csv")).exists());

        // the next list drops the deleted waveform from the manifest
        shadowOf(activity).clickMenuItem(R.id.menu_Export);
        // Both the picker and the rewritten manifest now hold pipeD alone.
        assertArrayEquals(new String[] { "pipeD" }, SurveyTest.screen(activity, SelectionActivity.class).choices);
        assertEquals(Arrays.asList("pipeD"),
                Waveforms.lines(new File(AppUtils.getFilePath("vmlite", "waveformManifest", ".txt"))));
    }

    // ---- rules it rests on ----

    @Test
    public void fragmentNameLeftEmptyTakesTheNextNumberedName() throws Exception {
        TSSActivity activity = MainScreen.start().get();
        WaveformFragment wave = openWaveformFragment(activity);
        wave.startButton.performClick();
        wave.recordButton.performClick();
        // An empty answer still records, under the first numbered name, waveform1; a null answer
        // cancels instead.
        Waveforms.answerPrompt(activity, "");
        Waveforms.reading(0.5, 4_000_000L);
        File csv = new File(AppUtils.getFilePath("vmlite", "waveform1", ".csv"));
        Waveforms.waitFor(() -> wave.ringBuffer.isEmpty() && csv.length() > 60);
        wave.recordButton.performClick();
        File manifest = new File(AppUtils.getFilePath("vmlite", "waveformManifest", ".txt"));
        Waveforms.waitFor(() -> manifest.exists() && manifest.length() > 0);
        assertEquals(Arrays.asList("waveform1"), Waveforms.lines(manifest));
        // The first data row after the header holds the single reading.
        assertEquals("0,1,0.5,4000000.0,,", Waveforms.lines(csv).get(1));
    }

    @Test
    public void fragmentDropsReadingsBeyondTheRangeAndClearStartsTheExtremesAfresh() throws Exception {
        TSSActivity activity = MainScreen.start().get();
        WaveformFragment wave = openWaveformFragment(activity);
        wave.startButton.performClick();
        Waveforms.reading(7.0, 5_000_000L);     // over the 5.7 V scale
        Waveforms.reading(2.0, 5_000_100L);
        // Only the 2.0 V reading is counted, because the 7.0 V reading is dropped.
        Waveforms.waitFor(() -> wave.readCountView.getText().toString().endsWith(" 1"));
        assertEquals(1, wave.waveAdapter.getItemCount());
        assertEquals(activity.getString(R.string.max) + " 2.000", wave.maxView.getText().toString());

        // Clear resets the extremes, so the next 1.0 V reading becomes both max and min and the
        // earlier 2.0 V no longer counts.
        wave.clearButton.performClick();
        Waveforms.reading(1.0, 5_000_200L);
        Waveforms.waitFor(() -> wave.maxView.getText().toString().endsWith("1.000"));
        assertEquals(1, wave.waveAdapter.getItemCount());
        assertEquals(activity.getString(R.string.max) + " 1.000", wave.maxView.getText().toString());
        assertEquals(activity.getString(R.string.min) + " 1.000", wave.minView.getText().toString());
    }

    /** The sync wizard chart's time marks give the times of the dots above them, however unevenly spaced. */
    @Test
    public void syncWizardTimeMarksGiveTheTimesOfTheirDots() {
        SyncWizActivity wizard = GpsTest.openWizard(MainScreen.start()).get();
        // Sets on and off cycles of 800 and 200 ms before collecting.
        GpsTest.type(wizard.onCycleEdit, "800");
        GpsTest.type(wizard.offCycleEdit, "200");
        wizard.findViewById(R.id.btnCollect).performClick();
        long start = wizard.parseTime("07:05");
        for (int i = 0; i < 12; i++)    // 100 ms apart, the last one 300 ms after the one before
            Waveforms.reading(1.2, start + (i < 11 ? i * 100L : 1300L));
        List<String> marks = new ArrayList<>();
        // This canvas records only the drawn text shaped like a time mark, for example "0.20s"
        // with optional leading spaces, and still draws all text normally.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.matches(" *\\d+\\.\\d\\ds"))
                    marks.add(text.trim());
                super.drawText(text, x, y, paint);
            }
        };
        // The view is measured and laid out at exactly 800 by 400 so that it has a size when it is
        // drawn directly onto the test canvas.
        wizard.waveformView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        wizard.waveformView.layout(0, 0, 800, 400);
        // The marked dot is the third reading, at start + 2 × 100 = 200 ms, so its mark prints as
        // 0.20s. The uneven last gap of 300 ms does not shift the mark off its dot's time.
        wizard.waveformView.draw(canvas);
        // 73 dots fit, a mark under every 18th from the 10th on the right: the third reading
        assertEquals(Arrays.asList("0.20s"), marks);
    }

    @Test
    public void waveformScreenClampsTheLengthAndCancellingTheNameStopsRecording() {
        WaveformActivity wave = openWaveformScreen();
        wave.lengthInput.getText().clear();
        wave.lengthInput.getText().append("3");
        wave.startButton.performClick();
        // The typed 3 is raised to 5 in both the field and the seconds value.
        assertEquals("5", wave.lengthInput.getText().toString());
        assertEquals(5, wave.seconds);

        wave.recordButton.performClick();
        // The recording flag is set as soon as Record is clicked, before any name is given.
        assertTrue(wave.recording);
        // Cancelling the prompt with null clears the flag and returns the button label to Record.
        Waveforms.answerPrompt(wave, null);
        assertFalse(wave.recording);
        assertEquals("Record", wave.recordButton.getText().toString());
    }

    @Test
    public void waveformScreenRecordingWhoseFileCannotBeMadeEndsTheRecording() throws Exception {
        WaveformActivity wave = openWaveformScreen();
        wave.startButton.performClick();
        wave.recordButton.performClick();
        // The slash puts the file in a folder that does not exist, so the CSV cannot be created.
        Waveforms.answerPrompt(wave, "Line 9/Site B");   // no folder "Line 9" for the CSV
        // The failure happens after the name is given, so the test polls until the recording flag
        // clears.
        Waveforms.waitFor(() -> !wave.recording);
        assertFalse(wave.recording);
        // the next Record asks for a name again
        wave.recordButton.performClick();
        assertTrue(wave.recording);
        Waveforms.answerPrompt(wave, null);
    }

    @Test
    public void fragmentStartsWithTheLengthClearedAtTheShortestLength() {
        TSSActivity activity = MainScreen.start().get();
        WaveformFragment wave = openWaveformFragment(activity);
        wave.waveLengthEdit.getText().clear();
        // An empty length field is treated as the shortest length, 5, when the chart starts.
        wave.startButton.performClick();
        assertEquals("5", wave.waveLengthEdit.getText().toString());
        assertEquals(5, wave.sampleCount);
    }

    /** A sample as the chart's queue holds it; a text voltage stands for one out of range. */
    static void queue(WaveformFragment wave, Object on, Object off, long time) throws Exception {
        // The add and the notifyAll happen while holding sampleLock's monitor. notifyAll requires
        // that monitor, and the same object serves as both the sample list and its lock.
        synchronized (wave.sampleLock) {
            // Each sample is a JSON object with voltson, voltsoff and ontime keys.
            wave.sampleLock.add(new JSONObject().put("voltson", on).put("voltsoff", off).put("ontime", time));
            wave.sampleLock.notifyAll();
        }
    }

    @Test
    public void fragmentDrawsAnOutOfRangeSampleAtTheTopAndDropsTheTopWhenItLeavesTheWindow() throws Exception {
        TSSActivity activity = MainScreen.start().get();
        WaveformFragment wave = openWaveformFragment(activity);
        wave.startButton.performClick();        // wave off, 10 s window
        // An out-of-range sample is drawn at the max line.
        queue(wave, "OL", "OL", 0L);
        Waveforms.waitFor(() -> wave.readCountView.getText().toString().endsWith(" 1"));
        assertEquals(wave.pixelMax, bar(wave, 0).onPoint);

        queue(wave, 3.0, 3.0, 1000L);
        queue(wave, "OL", "OL", 2000L);
        queue(wave, 1.0, 1.0, 12000L);          // the first two leave the window, the 3.0 top with them
        // 12000 ms minus the 10 s window is 2000 ms, so the samples at 0 and 1000 ms are gone. The
        // max then reads 1.000, which means the remaining OL sample sets no max.
        Waveforms.waitFor(() -> wave.maxView.getText().toString().endsWith("1.000"));
        assertEquals(activity.getString(R.string.max) + " 1.000", wave.maxView.getText().toString());
    }

    @Test
    public void fragmentWithTheWaveOnDropsTheTopWhenItsSampleIsTheOldestOfOver200() throws Exception {
        TSSActivity activity = MainScreen.start().get();
        WaveformFragment wave = openWaveformFragment(activity);
        ((Spinner) wave.modeSpinner.getSpinner()).setSelection(1);
        // Mode 1 turns the wave on before the chart starts.
        MainScreen.idle();
        wave.startButton.performClick();
        // With times from 0 to 200 ms, every sample falls inside the window. Eviction here is by
        // count: 3.0 V at 0 ms, then the OL sample at 1 ms, then 199 samples of 1.0 V make 201 in
        // all.
        queue(wave, 3.0, 3.0, 0L);
        queue(wave, "OL", 0.5, 1L);
        for (int i = 2; i <= 200; i++) {         // the 201st sample evicts the 3.0 top
            queue(wave, 1.0, 1.0, i);
        }
        Waveforms.waitFor(() -> wave.maxView.getText().toString().endsWith("1.000"));
        // With the 3.0 V top evicted, the max falls to 1.0 V, and the OL on-voltage still in the
        // list sets no max.
        assertEquals(activity.getString(R.string.max) + " 1.000", wave.maxView.getText().toString());
    }
}
