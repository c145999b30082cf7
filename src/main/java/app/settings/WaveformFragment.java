/*
 * A fragment that shows live waveform readings from the device and records them to named CSV
 * files. onCreateView registers the handler for the name prompt. onViewCreated wires the buttons,
 * spinners, horizontal list, touch overlay and dashed guide lines, shows the last manifest entry
 * as the prior file and then draws through updateChart. Start and Pause go through setRecording,
 * which starts readings and a ReadingTask thread, or stops them and wakes waiters on sampleLock.
 * valueToPixel maps a voltage between voltLow and voltTop onto the pixel range pixelMin..pixelMax.
 * A text manifest lists the recorded file names, most recent last.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner;
import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

import app.data.SensorConfig;
import app.device.DeviceManager;
import app.survey.Constants;
import app.survey.DashedLineView;
import app.survey.RangeInputFilter;
import app.survey.RingBuffer;
import app.survey.SurveyViewModel;
import app.survey.WaveformDragListener;
import app.ui.LayoutListener;
import app.util.AppUtils;
import app.waveform.task.RecordTask;

public class WaveformFragment extends Fragment {

    public static final int FRAGMENT_ID;

    static {
        FRAGMENT_ID = 0;
    }

    public int    sampleCount;
    /**
     * voltScale sets the width of the near-flat band in valueToPixel; voltLow and voltTop bound
     * the span it maps onto pixels.
     */
    public double voltScale  = 5.7;
    public double voltLow = 10e3;
    public double voltTop = 0.0;
    public int    displayMode = 1;
    public boolean topNegative = false;
    /**
     * pixelMax becomes 18dp in pixels in onViewCreated, while pixelMin stays 0 in this code, so
     * mapped values run from 0 up to that height.
     */
    public int pixelMax = 0;
    public int pixelMin = 0;

    public Context context;
    /**
     * True while a recording is under way. onStop, setWaveRate and a cancelled name prompt end it
     * by clicking the record button.
     */
    public  boolean recordPending = false;
    public  SurveyViewModel viewModel = null;
    public  Button   startButton;
    public Button   clearButton;
    public Button   recordButton;
    public  TextView readCountView;
    public View interceptView;
    public TextView minView, maxView, priorFileView;
    public EditText waveLengthEdit;
    public RoundedOutlinedSpinner rangeSpinner;
    public RoundedOutlinedSpinner modeSpinner;
    public SpinnerSelectListener  rangeListener = new SpinnerSelectListener(this, 0);
    public SpinnerSelectListener  modeListener = new SpinnerSelectListener(this, 1);
    public RecyclerView recyclerView;
    public ArrayList<JSONObject> waveformList;
    public WaveformAdapter waveAdapter;
    public boolean viewReady = false;
    public RingBuffer ringBuffer = new RingBuffer(this, 5000);

    public  JSONObject manifestJson;
    public  ActivityResultLauncher<Intent> resultLauncher = null;

    @Override
    public final void onStop() {
        super.onStop();
        // A recording still pending when the fragment stops is ended through the record button.
        // With no button, only the flag is cleared.
        if (recordPending) {
            if (recordButton != null) recordButton.callOnClick();
            else recordPending = false;
        }
    }

    @Override
    public final void onDestroy() {
        // The view model stays active when shownFragment is 3; otherwise leaving this fragment
        // deactivates it.
        if (viewModel != null)
            if (viewModel.shownFragment != 3) viewModel.setActive(false);
        super.onDestroy();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.waveform_fragment, container, false);
        context = requireContext();

        // The device layer is set up before any view setup that queries it, such as the option
        // names and rate level.
        if (!DeviceManager.isInitialized()) DeviceManager.initialize();

        displayMode = 1;
        waveformList = new ArrayList<>();
        // The name prompt's answer: a name starts writing the recording (an empty one takes the
        // default name); Cancel stops recording.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (data != null && data.getBooleanExtra("Action", false)) {
                String csvName = data.getStringExtra("Input");
                // If recordPending was cleared while the prompt was open, the answer is ignored
                // and no id is used up.
                if (recordPending) {
                    // each recording takes the next stored id
                    int waveId = app.prefs.PrefStore.getInt("pref1303") + 1;
                    app.prefs.PrefStore.putInt("pref1303", waveId);
                    // With a stored id of 7, the next recording gets id 8, and a blank name
                    // becomes "waveform8".
                    StringBuilder waveName = new StringBuilder()
                            .append(csvName == null || csvName.trim().equals("") ? "waveform" + waveId : csvName);
                    // Writing the recording runs on its own thread, off the main thread.
                    new Thread(new RecordTask(this, waveName, waveId, 9)).start();
                }
            } else if (recordPending) {
                recordButton.callOnClick();
            }
        });
        return rootView;
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {

        startButton  = rootView.findViewById(R.id.btnStart);
        clearButton  = rootView.findViewById(R.id.btnClear);
        recordButton = rootView.findViewById(R.id.btnRecord);
        waveLengthEdit = rootView.findViewById(R.id.editWaveLength);
        readCountView = rootView.findViewById(R.id.txtReadCount);
        maxView = rootView.findViewById(R.id.txtMax);
        minView = rootView.findViewById(R.id.txtMin);
        TextView rangeView  = rootView.findViewById(R.id.txtRange);
        TextView modeView   = rootView.findViewById(R.id.txtMode);
        priorFileView = rootView.findViewById(R.id.txtPriorFile);
        // The whole manifest is read, keeping only its last line, which is the most recent
        // recording. A missing file is created empty, and any failure just hides the label.
        Scanner s = null;
        try {
            String line = "";
            final File file = new File(AppUtils.getFilePath("vmlite", "waveformManifest", ".txt"));
            if (!file.exists()) file.createNewFile();
            s = new Scanner(file);
            while (s.hasNextLine()) line = s.nextLine();
            if (!line.equals("")) {
                priorFileView.setText(String.format("%s %s",
                        getResources().getString(R.string.prior_filenameColon),
                        line));
                priorFileView.setVisibility(View.VISIBLE);
            }
            else priorFileView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            priorFileView.setVisibility(View.INVISIBLE);
        } finally {
            if (s != null) s.close();
        }

        startButton.setOnClickListener (startClickListener);
        clearButton.setOnClickListener (clearClickListener);
        recordButton.setOnClickListener(recordClickListener);
        // Entries in the wave-length field are limited by a RangeInputFilter; setRecording still
        // clamps the value to 5..20.
        waveLengthEdit.setFilters(new InputFilter[]{new RangeInputFilter(this, 1)});

        rangeSpinner = rootView.findViewById(R.id.rosWaveRange);
        rangeSpinner.setOnItemSelectedListener(rangeListener);
        rangeSpinner.setOptions(DeviceManager.getOptionNames());

        modeSpinner = rootView.findViewById(R.id.rosWaveMode);
        modeSpinner.setOnItemSelectedListener(modeListener);
        List<String> modeNames = Arrays.asList(Constants.modeNames);
        // Only the first three mode names are offered.
        modeSpinner.setOptions(modeNames.subList(0, 3));

        // Waveform RecyclerView
        recyclerView = rootView.findViewById(R.id.waveRecycler);
        // reverseLayout puts position 0 at the far end of the row, and setRecording scrolls there
        // when a run starts.
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        recyclerView.setLayoutManager(llm);

        // Adapter
        waveAdapter = new WaveformAdapter(this, waveformList);
        recyclerView.setAdapter(waveAdapter);
        recyclerView.setHasFixedSize(true);
        // Up to 1000 off-screen item views are kept, so scrolling back rebinds fewer items.
        recyclerView.setItemViewCacheSize(1000);

        interceptView = rootView.findViewById(R.id.interceptFrame);
        // The overlay stays hidden until setRecording shows it for a run, so taps and drags reach
        // it only while readings are live.
        interceptView.setOnClickListener(new WaveButtonListener(this, 3));
        interceptView.setOnDragListener(new WaveformDragListener(this, 2));
        interceptView.setVisibility(View.GONE);

        Log.d("WaveTest", "onCreate() finished. onOff = " + isWaveOn() + ", voltsOnStr = voltson");

        FrameLayout maxLine = rootView.findViewById(R.id.maxLine);
        maxLine.addView(new DashedLineView(this, context));
        FrameLayout midLine = rootView.findViewById(R.id.midLine);
        midLine.addView(new DashedLineView(this, context));
        FrameLayout minLine = rootView.findViewById(R.id.minLine);
        minLine.addView(new DashedLineView(this, context));
        // For example, at a density of 2.0 this is 36 pixels.
        pixelMax = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18F, getResources().getDisplayMetrics());

        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new LayoutListener(this, 5));
        // viewReady must be set before updateChart, which does nothing until it is true.
        viewReady = true;
        updateChart();
    }

    /**
     * A rate level of 0 means the waveform is off.
     */
    public final boolean isWaveOn() { return DeviceManager.getRateLevel() != 0x00; }

    /**
     * The order matters: an active recording ends first, a running read is paused and the display
     * cleared before the rate changes. Reading then restarts only if it ran before and is not
     * active already. While the waveform is on, the length field is disabled.
     */
    public final void setWaveRate(int index) {
        if (DeviceManager.getRateLevel() != index) {
            if (recordPending)      recordButton.callOnClick();
            boolean wasStarted = viewModel.active;
            if (wasStarted)         startButton.callOnClick();
            clearButton.callOnClick();
            DeviceManager.setRateLevel(viewModel.getRateCode(index));
            if (wasStarted && !viewModel.active)
                startButton.callOnClick();
            if (isWaveOn())         waveLengthEdit.setEnabled(false);
        }
    }

    public final void setReadCount(int n) {
        readCountView.setText(String.format("%s %d", MyApplication.getResString(R.string.readingsColon), n));
    }
    public final void setMax(double maxValue) {
        maxView.setText(String.format("%s %1.3f", getResources().getString(R.string.max), maxValue));
    }
    public final void setMin(double minValue) {
        minView.setText(String.format("%s %1.3f", getResources().getString(R.string.min), minValue));
    }

    public final WaveButtonListener startClickListener = new WaveButtonListener(this, 0);
    public final WaveButtonListener recordClickListener = new WaveButtonListener(this, 1);
    public final WaveButtonListener  clearClickListener = new WaveButtonListener(this, 2);

    public static int valueToPixel(WaveformFragment fragment, double value) {
        double svPix;
        // With the top close to the low, scale against a band of 2.5% of voltScale on each side.
        if (!fragment.isWaveOn() && (Math.abs(fragment.voltTop - fragment.voltLow) <= fragment.voltScale * 0.05)) {
            // With voltScale 5.7 the band applies within 0.285 of the low, and buff is 0.1425.
            final double buff = 0.025 * fragment.voltScale;
            double bpn, bpx;
            // The band edges swap sides with the sign of voltTop.
            if (fragment.voltTop > 0) {
                bpn = fragment.voltLow - buff;
                bpx = fragment.voltTop + buff;
            } else {
                bpn = fragment.voltLow + buff;
                bpx = fragment.voltTop - buff;
            }
            // Example: voltScale 5.7, low 1.0 and top 1.2 fall in the band, so bpn is 0.8575 and
            // bpx is 1.3425. A value of 1.1 then gives 0.2425 / 0.485 = 0.5, halfway between
            // pixelMin and pixelMax.
            svPix = Math.abs(value - bpn) / Math.abs(bpx - bpn);
            if (svPix > 1.0) return fragment.pixelMax;
            if (svPix < 0.0) return fragment.pixelMin;
            else return (int) (fragment.pixelMin - (fragment.pixelMin - fragment.pixelMax) * svPix);
        }
        // Outside the band the span runs from low to top. A value at the low maps to
        // pixelMin, and one at voltTop maps to pixelMax.
        // 0/0 (NaN) when the low equals the top, e.g. a flat signal: drawn at the top.
        svPix = Math.abs(value - fragment.voltLow) / Math.abs(fragment.voltTop - fragment.voltLow);
        // Example: low 0 and top 4 map a value of 1 to 0.25 of the way from pixelMin to pixelMax,
        // while a value of 6 gives 1.5 and is clamped to pixelMax.
        if ((svPix > 1.0) || Double.isNaN(svPix)) return fragment.pixelMax;
        if ((svPix < 0.0)) return fragment.pixelMin;
        else return (int) (fragment.pixelMin - (fragment.pixelMin - fragment.pixelMax) * svPix);
    }

    /**
     * Starting a run scrolls to the first item, shows Pause and the overlay, and marks the view
     * model active. With the waveform off, it also takes the sample count from the length field.
     */
    public final void setRecording(boolean flag) {
        if (flag) {
            if (waveAdapter.getItemCount() > 0) recyclerView.scrollToPosition(0);
            startButton.setText(R.string.pause);
            interceptView.setVisibility(View.VISIBLE);
            viewModel.setActive(true);
            if (!isWaveOn()) {
                waveLengthEdit.setEnabled(false);
                try {
                    sampleCount = Integer.parseInt(waveLengthEdit.getText().toString());
                } catch (NumberFormatException e) {
                    sampleCount = 0;  // empty entry falls back to the minimum below
                }
                // Counts are kept within 5..20 and written back, so "3" becomes 5 and "30" becomes
                // 20.
                if (sampleCount < 5) {
                    sampleCount = 5;
                    waveLengthEdit.setText(Integer.toString(5));
                } else if (sampleCount > 20) {
                    sampleCount = 20;
                    waveLengthEdit.setText(Integer.toString(20));
                }
            }
            // Readings are started before the reading thread that consumes them.
            DeviceManager.startReadings(false);
            new Thread(new ReadingTask(this, 1)).start();
        } else {
            startButton.setText(R.string.start);
            interceptView.setVisibility(View.GONE);
            viewModel.setActive(false);
            if (!isWaveOn()) {
                waveLengthEdit.setEnabled(true);
            }
            // Wakes any thread waiting on sampleLock, after active was set false above, so it can
            // see that the run has stopped.
            synchronized (sampleLock) {
                sampleLock.notifyAll();
            }
            DeviceManager.stopReadings();
        }
        Log.d("waveTest", "startListener finished. ");
    }

    /**
     * The shown code uses this list only as the monitor that setRecording notifies.
     */
    public final ArrayList<JSONObject>        sampleLock  = new ArrayList<>();
    public  int pendingCount = 0;

    public final void updateChart() {
        // Does nothing until the view exists and a view model is set. The current unit settings
        // are copied into a fresh SensorConfig and selected before the redraw.
        if (viewReady && (viewModel != null)) {
            SensorConfig spec = new SensorConfig();
            spec.copyFrom(viewModel.unitSettings);
            viewModel.selectUnit(spec);
            // The ReadingTask is posted to the looper of the calling thread rather than run at
            // once.
            new Handler().post(new ReadingTask(this, 0));
        }
    }


    /**
     * The manifest is first pruned by updateManifest2(""), then each line is appended to the
     * caller's list in file order, so the last entry is the latest. An error leaves the list as
     * far as it was filled.
     */
    public static void loadManifest(ArrayList<String> manifest) {
        Scanner s = null;
        try {
            updateManifest2("");
            final File file = new File(AppUtils.getFilePath("vmlite", "waveformManifest", ".txt"));
            if (!file.exists()) file.createNewFile();
            s = new Scanner(file);
            while (s.hasNextLine()) manifest.add(s.nextLine());
        } catch (Exception e) {
            if (s != null) s.close();
            return;
        } finally{
            if (s != null) s.close();
        }
    }

    /**
     * Moves filename to the end of the manifest, dropping duplicates of it and entries without a
     * matching .csv. The list goes to a temp file that is renamed over the manifest. A new
     * manifest gets just filename, unchecked, and no line for an empty one (the pruning call of
     * loadManifest). Errors are only logged.
     */
    public static void updateManifest2(String filename) {
        Scanner s = null;
        BufferedWriter bw = null;
        try {
            final File file = new File(AppUtils.getFilePath("vmlite", "waveformManifest", ".txt"));
            if (file.exists()) {
                final ArrayList<String> temp = new ArrayList<>();
                s = new Scanner(file);
                while (s.hasNextLine()) {
                    String  str = s.nextLine();
                    // Every existing copy of filename is dropped, so it appears once at most.
                    if (!str.equals(filename)) temp.add(str);
                }
                s.close();
                // Added last, it becomes the final line, which onViewCreated shows as the prior
                // file.
                temp.add(filename);
                final File temp2 = new File(AppUtils.getFilePath("vmlite", "tempWaveformManifest", ".txt"));
                bw = new BufferedWriter(new FileWriter(temp2));
                for (String fn : temp) {
                    // Example: with entries a and b and filename a, the list is b, a, and a is
                    // written only if a.csv exists.
                    File fLine = new File(AppUtils.getFilePath("vmlite", fn, ".csv"));
                    if (fLine.exists()) {
                        bw.write(fn);
                        bw.newLine();
                    }
                }
                bw.close();
                // The manifest is replaced only after the temp file is fully written and closed.
                temp2.renameTo(file);
            } else {
                file.createNewFile();
                bw = new BufferedWriter(new FileWriter(file));
                if (!filename.isEmpty()) {
                    bw.write(filename);
                    bw.newLine();
                }
                bw.close();
            }
        } catch (Exception e) {
            Log.d("Exception", " updateManifest() exception: " + e.getMessage());
        } finally {
            // Both readers are closed again here in case an exception skipped the closes above.
            if (s != null) try {
                s.close();
            } catch (Exception e) { ; }
            if (bw != null) try {
                bw.close();
            } catch (Exception e) { ; }
        }
    }


}
