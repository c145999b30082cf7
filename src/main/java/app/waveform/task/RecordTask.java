/*
 * Packs one deferred action into a Runnable that is posted and run later. The action can deliver
 * an event, dispatch activity results, report permission states, notify a listener, run emoji init
 * callbacks, set a bottom sheet state, or record waveform samples to CSV. The two recording
 * branches poll a queue that another thread fills until a shared flag is cleared, sleeping between
 * polls. They therefore block the thread that runs them, and they post their screen updates back
 * with runOnUiThread. After recording, the waveform's name is entered into a manifest of saved
 * recordings.
 */
package app.waveform.task;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityCompat;
import androidx.emoji2.text.EmojiCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelsavik.android.tss.WaveformActivity;
import com.mcmiller.sitesurvey.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import org.json.JSONObject;

import androidx.core.util.Preconditions;

import app.settings.WaveformFragment;

import util.FileHelper;

import codec.timing.TimingRecord;

/**
 * kind picks the branch in run(), and each constructor fills target, payload and index with the
 * types that branch casts them to.
 */
public final class RecordTask implements Runnable {
    /**
     * The object the action works on: a receiver, registry, activity, fragment, logger or bottom
     * sheet, cast in run() according to kind.
     */
    public final Object target;

    /**
     * The data of the action, such as a Bundle, a permission array, a callback list, a
     * TimingRecord or, for recording, the StringBuilder holding the file name.
     */
    public final Object payload;

    /**
     * An int whose meaning depends on kind: an event code, a request code, a load state, a sheet
     * state, or the waveform ID written into each CSV row.
     */
    public final int index;

    /**
     * Not final, so it can be changed after construction; run() reads it once, at the switch.
     */
    public int kind;

    /**
     * The two four-argument constructors differ only in parameter order and fill the same fields.
     */
    public RecordTask(Object target, int index, Object payload, int i) {
        // The trailing int becomes kind, and any value outside 0 to 8 makes run() export the
        // fragment CSV.
        this.kind = i;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    public RecordTask(Object target, Object payload, int index, int i) {
        this.kind = i;
        this.target = target;
        this.payload = payload;
        this.index = index;
    }

    public RecordTask(EmojiCompat.InitCallback initCallback, int loadState) {
        // A single callback is checked for null, throwing with the given message, and wrapped in a
        // one-element list before the kind 5 constructor copies it.
        this(Arrays.asList(Preconditions.checkNotNull(initCallback, "initCallback cannot be null")), loadState, null);
    }

    public RecordTask(Collection<EmojiCompat.InitCallback> initCallbacks, int pluginInitializationException) {
        // The int is passed on as the load state that run() compares with 1.
        this(initCallbacks, pluginInitializationException, null);
    }

    /**
     * kind 5 stores a copy of the callbacks, so later changes to the caller's collection do not
     * reach run(). The throwable sits in target and run() never reads it.
     */
    public RecordTask(Collection<EmojiCompat.InitCallback> initCallbacks, int loadState, Throwable throwable) {
        this.kind = 5;
        // A null collection throws here at construction, not later in run().
        this.payload = new ArrayList((Collection) Preconditions.checkNotNull(initCallbacks, "initCallbacks cannot be null"));
        this.index = loadState;
        this.target = throwable;
    }

    /**
     * Blocks the thread it runs on until fragment.recordPending reads false, polling the
     * fragment's queue and sleeping in between. Only the label update at the end is posted to the
     * UI thread.
     */
    private void exportCsv() {
            WaveformFragment fragment = (WaveformFragment) target;
            // The file goes in the "vmlite" folder and is named by the payload text plus ".csv".
            // The same text is later shown in the label and entered in the manifest.
            String path = FileHelper.buildPath("vmlite", ((StringBuilder) payload).toString(), ".csv");
            Log.d("RecordTest", "file path: " + path);
            BufferedWriter writer = null;
            try
            {
                File fileObj = new File(path);
                // The FileWriter below replaces any earlier contents, so recording again under the
                // same name overwrites the old file.
                fileObj.createNewFile();                       //create file if it doesn't exist
                writer = new BufferedWriter(new FileWriter(fileObj));

                int rowCount = 0;
                String row = "RowID,WaveformID,On Voltage,On Sample Time,Off Voltage,Off Sample Time";
                writer.write(row); //write the header
                writer.newLine();
                // The loop polls until recordPending is cleared, sleeping 50 ms whenever the queue
                // is empty. RowID starts at 0 and counts only written rows.
                while(fragment.recordPending)
                {

                    if(!fragment.ringBuffer.isEmpty()) //received a response
                    {

                        // Each polled sample stays on the fragment as manifestJson. Its keys are
                        // the ones AlertHelper.buildReadingJson writes, and a missing key throws
                        // JSONException, which ends the loop through the catch below.
                        fragment.manifestJson = (JSONObject) fragment.ringBuffer.poll();
                        double onVoltage = fragment.manifestJson.getDouble("voltson");
                        String onVoltageString = Double.toString(onVoltage);
                        long onTime = fragment.manifestJson.getLong("ontime");
                        // The long is widened to double, so an ontime of 1500 is written as
                        // "1500.0".
                        String onTimeString = Double.toString(onTime);

                        String offVoltageString = "";
                        String offTimeString = "";
                        // Outside on/off mode both off columns stay empty, so every row still has
                        // six fields, e.g. "0,3,2.5,1500.0,,".
                        if(fragment.isWaveOn()) {
                            double offVoltage = fragment.manifestJson.getDouble("voltsoff");
                            offVoltageString = Double.toString(offVoltage);
                        }
                        if(fragment.isWaveOn()) {
                            long offTime = fragment.manifestJson.getLong("offtime");
                            offTimeString = Double.toString(offTime);
                        }
                        // index fills the waveform ID column. Example: the fourth sample of wave 3
                        // in on/off mode gives "3,3,2.5,1500.0,1.2,1600.0".
                        row = rowCount+","+ index+","+onVoltageString+","+onTimeString+","+offVoltageString+","+offTimeString;
                        writer.write(row); //write a new data row
                        writer.newLine();
                        rowCount++;
                        Log.d("RecordTest","wave "+ index+" record "+rowCount+" written.");
                    } else { //no response yet. Keeps thread while record is pending
                        // An interrupt during the sleep throws InterruptedException, which lands
                        // in the catch and stops the export like any other failure.
                        Thread.sleep(50);
                    }
                }
            }
            catch (Exception e)
            {
                Log.d("RecordTest","Exception: "+e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
                // A failure while the record is still pending goes through the record button's own
                // click path, so recording does not stay pending after writing has stopped.
                if (fragment.recordPending) {
                    fragment.recordButton.callOnClick();
                }
            }
            finally
            {
                if (writer != null) try
                {
                    // Closing flushes the buffered rows, so rows written before a failure stay in
                    // the file.
                    writer.close();
                }
                catch (Exception ex)
                {
                    Log.d("RecordTest", "Exception when trying to close writer" + ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()));
                }
            }


            // A failure to post to the UI thread is only printed and does not skip the manifest
            // update below.
            try {
                // requireActivity throws IllegalStateException when the fragment has no activity;
                // that is one of the failures printed below.
                fragment.requireActivity().runOnUiThread(() -> {
                    // the label now names the file just written
                    fragment.priorFileView.setText(String.format("%s %s", fragment.getString(R.string.prior_filenameColon), payload));
                    fragment.priorFileView.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs on this thread after the writer has closed, using the name the CSV was written
            // under, whether or not the export failed.
            WaveformFragment.updateManifest2(((StringBuilder) payload).toString());
    }

    @Override
    public final void run() {
            // Each branch casts target and payload to the types its constructor call supplied, so
            // a mismatch throws ClassCastException here rather than at construction.
            switch (kind) {
                // index is passed on as the event code.
                case 0:
                    ((EventReceiver)target).onEvent(index, (Bundle)payload);
                     break;
                case 1: {
                    ActivityResultRegistry registry = (ActivityResultRegistry) target;
                    final int requestCode = index;
                    // getValue gives a result that was already known when the launch was made, so
                    // it is dispatched without starting any activity.
                    Object result = ((ActivityResultContract.SynchronousResult<?>)payload).getValue();

                    // A request code with no key is dropped without delivery; with no callback the
                    // result is parked until one registers.
                    registry.dispatchResult(requestCode, result);

                    break;
                }
                // The SendIntentException is passed as an extra on a result with code 0.
                case 2:
                    ((ActivityResultRegistry)target).dispatchResult(index, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException)payload));
                    break;
                case 3: {
                    // Grant results keep the order and length of the permission array, and an
                    // empty request gives an empty result array.
                    final int[] array = new int[((String[])payload).length];
                    // target has to be both an Activity, for these lookups, and the results
                    // callback it is cast to below.
                    final PackageManager packageManager = ((Activity)target).getPackageManager();
                    final String packageName = ((Activity)target).getPackageName();
                    for (int count = ((String[])payload).length, j = 0; j < count; ++j) {
                        // checkPermission reports the current state without prompting the user:
                        // PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). Example: two
                        // permissions of which only the second is held give {-1, 0}.
                        array[j] = packageManager.checkPermission(((String[])payload)[j], packageName);
                    }
                    ((ActivityCompat.OnRequestPermissionsResultCallback)target).onRequestPermissionsResult(index, (String[])payload, array);
                    break;
                }
                case 4: {
                    final ListenerHolder holder = (ListenerHolder) payload;
                    final int index = this.index;
                    // The cast comes before the null check. A null listener passes the cast and is
                    // skipped, but a non-null object of another type throws.
                    final UpdateListener listener = (UpdateListener) holder.listener;
                    // With no listener attached, the update is skipped.
                    if (listener != null) {
                        listener.update(index);
                    }
                    break;
                }
                case 5: {
                    // payload is the copy made in the constructor, so the size stays fixed for
                    // this run.
                    final int size = ((List)payload).size();
                    // Only a load state of 1 invokes onInitialized() on each callback. Any other state only
                    // checks each element, and a null element throws.
                    if (index != 1) {
                        for (int i = 0; i < size; ++i) {
                            Objects.requireNonNull((EmojiCompat.InitCallback)((List)payload).get(i));
                        }

                    } else {
                        // Callbacks are invoked in list order, each exactly once.
                        for (int k = 0; k < size; ++k) {
                            ((EmojiCompat.InitCallback)((List)payload).get(k)).onInitialized();
                        }
                    }
                    break;
                }
                case 6:
                    // Hands index and the TimingRecord payload to what DynamiteClearcutLogger.zza
                    // returns for the target.
                    DynamiteClearcutLogger.zza((DynamiteClearcutLogger) this.target).zza(this.index, (TimingRecord)this.payload);
                    break;
                // index holds a BottomSheetBehavior state, which is passed straight to setState.
                case 7:
                    ((BottomSheetBehavior)target).setState(this.index);
                    break;
                case 8: {
                    WaveformActivity activity = (WaveformActivity) target;
                    // Works like exportCsv, except that the folder, the JSON keys and the stop
                    // flag come from the activity: dataFolder, voltsKey, timeKey, voltsOffKey,
                    // offTimeKey and recording. The manifest is also updated inline here instead
                    // of through updateManifest2.
                    String path = FileHelper.buildPath(activity.dataFolder, ((StringBuilder) payload).toString(), ".csv");
                    Log.d("RecordTest", "file path: " + path);
                    BufferedWriter writer = null;
                    try
                    {
                        File fileObj = new File(path);
                        fileObj.createNewFile();                       //create file if it doesn't exist
                        writer = new BufferedWriter(new FileWriter(fileObj));

                        int rowCount = 0;
                        String row = "RowID,WaveformID,On Voltage,On Sample Time,Off Voltage,Off Sample Time";
                        writer.write(row); //write the header
                        writer.newLine();
                        // Stops once activity.recording reads false; the catch below also clears
                        // it.
                        while(activity.recording)
                        {
                            if(!activity.recordQueue.isEmpty()) //received a response
                            {
                                // Kept on the activity as recordSample. A missing key throws
                                // JSONException and ends recording through the catch.
                                activity.recordSample = (JSONObject) activity.recordQueue.poll();
                                double onVoltage = activity.recordSample.getDouble(activity.voltsKey);
                                String onVoltageString = Double.toString(onVoltage);
                                long onTime = activity.recordSample.getLong(activity.timeKey);
                                // The long is widened to double, so 1500 becomes "1500.0".
                                String onTimeString = Double.toString(onTime);

                                String offVoltageString = "";
                                String offTimeString = "";
                                // Without on/off mode the off columns stay empty, keeping six
                                // fields per row.
                                if(activity.onOffMode) {
                                    double offVoltage = activity.recordSample.getDouble(activity.voltsOffKey);
                                    offVoltageString = Double.toString(offVoltage);
                                }
                                if(activity.onOffMode) {
                                    long offTime = activity.recordSample.getLong(activity.offTimeKey);
                                    offTimeString = Double.toString(offTime);
                                }
                                // Example: the first sample of wave 2 outside on/off mode gives
                                // "0,2,2.5,1500.0,,".
                                row = rowCount+","+ index+","+onVoltageString+","+onTimeString+","+offVoltageString+","+offTimeString;
                                writer.write(row); //write a new data row
                                writer.newLine();
                                rowCount++;
                                Log.d("RecordTest","wave "+ index+" record "+rowCount+" written.");
                            } else { //no response yet. Keeps thread while record is pending
                                // An interrupt here also ends recording through the catch.
                                Thread.sleep(50);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // As in exportCsv, recording does not stay on after writing has stopped;
                        // the button shows Record again below.
                        Log.d("RecordTest","Exception: "+e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
                        activity.recording = false;
                    }
                    finally
                    {
                        if (writer != null) try
                        {
                            writer.close();
                        }
                        catch (Exception ex)
                        {
                            Log.d("RecordTest", "Exception when trying to close writer" + ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()));
                        }
                    }


                    // Posted after the writer has closed, on both normal and failed exits.
                    activity.runOnUiThread(() -> activity.recordButton.setText("Record"));

                    // rewrite the manifest with this waveform last, keeping only entries whose CSV still exists
                    String waveformName = ((StringBuilder) payload).toString();
                    Scanner scanner = null;
                    BufferedWriter manifestWriter = null;
                    try
                    {
                        // The manifest sits in dataFolder next to the CSV files, one name per
                        // line.
                        File manifest = new File(FileHelper.buildPath(activity.dataFolder, "waveformManifest", ".txt"));
                        // For the first manifest, the file holds just this one name.
                        if (!manifest.exists()) {
                            manifest.createNewFile();
                            manifestWriter = new BufferedWriter(new FileWriter(manifest));
                            manifestWriter.write(waveformName);
                            manifestWriter.newLine();
                            manifestWriter.close();
                        } else {
                            ArrayList<String> names = new ArrayList<>();
                            scanner = new Scanner(manifest);
                            while (scanner.hasNextLine()) {
                                // Example: a manifest of a, b, a with waveform a leaves names as
                                // b, a, and b is written below only if b.csv exists.
                                String line = scanner.nextLine();
                                // Drop every earlier entry with this name, so the waveform appears
                                // once and is appended last below.
                                if (!line.equals(waveformName)) {
                                    names.add(line);
                                }
                            }
                            // Closed before the temp file is written and renamed over the
                            // manifest.
                            scanner.close();
                            names.add(waveformName);
                            // The rewritten list goes to a separate temp file and replaces the
                            // manifest through renameTo, so the original is not truncated while it
                            // is being rebuilt.
                            File tempManifest = new File(FileHelper.buildPath(activity.dataFolder, "tempWaveformManifest", ".txt"));
                            manifestWriter = new BufferedWriter(new FileWriter(tempManifest));
                            for (String name : names) {
                                // Only names whose CSV file still exists are written, so entries
                                // for deleted recordings vanish. The current waveform is dropped
                                // too if its export never created the file.
                                if (new File(FileHelper.buildPath(activity.dataFolder, name, ".csv")).exists()) {
                                    manifestWriter.write(name);
                                    manifestWriter.newLine();
                                }
                            }
                            manifestWriter.close();
                            // The temp file is renamed onto the manifest only after its writer has
                            // closed, so the renamed file holds every line.
                            tempManifest.renameTo(manifest);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d("Exception", " updateManifest() exception: " + e.getMessage());
                    }
                    finally
                    {
                        // These closes cover exceptions thrown before the inline ones; closing a
                        // Scanner or BufferedWriter a second time has no effect.
                        if (scanner != null) try
                        {
                            scanner.close();
                        }
                        catch (Exception ignored)
                        {
                        }
                        if (manifestWriter != null) try
                        {
                            manifestWriter.close();
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    break;
                }
                // Any kind outside 0 to 8 runs the fragment CSV export.
                default:
                    // Blocks like kind 8 until the fragment's recordPending flag clears.
                    exportCsv();
                    break;
            }
        }
}
