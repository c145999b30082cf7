/*
 * Shows a live chart of meter readings for the range and rate level that DeviceManager reports.
 * onCreate uses those to pick the volts-per-division scale and the JSON keys for each sample. It
 * then wires the buttons and a horizontal RecyclerView that PointAdapter fills from the shared
 * waveforms list. While started, rateTimer takes each new view-model reading as a sample, trims
 * the list and updates the texts and chart, and voltsToPosition turns a voltage into a pixel row
 * from the extremes that rateTimer keeps. A confirmed prompt (request 53) starts a RecordTask
 * thread while recording, and rateTimer also adds each new sample to recordQueue while recording
 * is set.
 */
package com.pelsavik.android.tss;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceManager;
import app.math.MeasurementResult;
import app.survey.PointAdapter;
import app.survey.RangeInputFilter;
import app.survey.RingBuffer;
import app.survey.SurveyViewModel;
import app.survey.WaveformButtonListener;
import app.survey.WaveformDragListener;
import app.survey.DashedLineView;
import app.waveform.task.RecordTask;

import com.mcmiller.sitesurvey.R;

import app.ui.LayoutListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class WaveformActivity extends Activity {

	/**
	 * rateTimer fills this with each new sample, but only while recording is true.
	 */
	public RingBuffer recordQueue = new RingBuffer();
    public String dataFolder = null;
    public boolean isStarted = false;
    /**
     * Holds JSONObject samples with the newest at index 0; PointAdapter gets this same list, so
     * changes reach the chart on notifyDataSetChanged.
     */
    public ArrayList waveforms;
    /**
     * Set from the range index in onCreate; voltsToPosition uses 5% of it as the small-spread
     * threshold and 2.5% of it as padding.
     */
    public double voltsPerDiv = 5.7; 
    /**
     * Starts at 10000 and 0 until rateTimer takes its first sample; voltsToPosition reads both as
     * the two ends of the scale.
     */
    public double maxVolts = 10000;
    public double measuredMax = 0;
    public static WaveformActivity sInstance;
    public EditText lengthInput;
    public RecyclerView waveRecycler;
    public PointAdapter adapter;
    /**
     * Length of the sampling window in seconds, compared in milliseconds against sample start
     * times; it is saved and restored under "mSeconds".
     */
    public int seconds;
    public WaveformActivity self;
    public View interceptFrame;
    public Button recordButton;
    public Button startButton;
    public Button clearButton;
    /**
     * voltsToPosition returns maxPixel for the top of the scale and minPixel for the bottom,
     * interpolating linearly between them.
     */
    public int maxPixel = 0;
    public int minPixel = 0;
    public boolean recording = false;
    public boolean onOffMode = false;
    /**
     * Keys used in each sample JSONObject; onCreate swaps voltsKey and timeKey to "voltsOn" and
     * "onTime" in on/off mode.
     */
    public String voltsKey = "volts";
    public String voltsOffKey = "voltsOff";
    public String timeKey = "sampleTime";
    public String offTimeKey = "offTime";
    
    public SurveyViewModel deviceState;
    public Handler handler = null;
    public JSONObject recordSample;
    public TextView readCountTxt, maxTxt, minTxt;
    /** The reading last taken as a sample, so each meter reading is sampled once. */
    public MeasurementResult lastReading = null;
    /** Set when saving the state stopped a running capture, so onStart starts it again. */
    public boolean stoppedBySave = false;
    
    /**
     * The same startClick instance is also invoked directly with startButton from onCreate,
     * onStart and onSaveInstanceState.
     */
    public WaveformButtonListener startClick = new WaveformButtonListener(this, 0);
    public WaveformButtonListener recordClick = new WaveformButtonListener(this, 1);
    public WaveformButtonListener clearClick = new WaveformButtonListener(this, 2);
    
    @Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waveform);
		self = this;
        sInstance = this;
        dataFolder = getResources().getString(R.string.dataFolder);
        // Requires TSSActivity.current to exist already; rateTimer reads lastSnapshot from this
        // view model.
        deviceState = TSSActivity.current.viewModel;
        
    	// The filter window stays at 0 on this screen; onBackPressed sets it back to 25, except in
    	// on/off mode.
    	DeviceManager.setFilterWindow(0);
    	
        // Any non-zero rate level means on/off mode, in which each sample also stores the off
        // value and end time.
        onOffMode = DeviceManager.getRateLevel() != 0;
        voltsKey = onOffMode ? "voltsOn" : "volts";
        timeKey  = onOffMode ? "onTime"  : "sampleTime";
    	
		findViewById(R.id.backButton).setOnClickListener(new WaveformButtonListener(this, 3));
    	waveforms = new ArrayList();

    	startButton = (Button)findViewById(R.id.btnStart);
    	clearButton = (Button)findViewById(R.id.btnClear);
    	recordButton = (Button)findViewById(R.id.btnRecord);
    	Button rangeButton = (Button)findViewById(R.id.btnRange);
    	lengthInput = (EditText) findViewById(R.id.editWaveLength);
    	readCountTxt = (TextView)findViewById(R.id.txtReadCount);
    	maxTxt = (TextView)findViewById(R.id.txtMax);
    	minTxt = (TextView)findViewById(R.id.txtMin);

    	startButton.setOnClickListener(startClick);
    	clearButton.setOnClickListener(clearClick);
    	recordButton.setOnClickListener(recordClick);
    	lengthInput.setFilters(new InputFilter[]{ new RangeInputFilter(this, 0) });
    	
        int rangeIndex = DeviceManager.getRange();
        String rangeCategory;
        boolean onOff = onOffMode;
        // Index 2 and any index not listed fall to the default 5.7 scale; for example, index 6
        // gives 400, so the small-spread threshold in voltsToPosition is 20 V.
        switch (rangeIndex) {
        case 0: voltsPerDiv = 0.040; rangeCategory = "40 mVDC 10 Mohm"; break;
        case 1: voltsPerDiv = 0.400; rangeCategory = "400 mVDC 10 Mohm"; break;
		
        case 3: voltsPerDiv = 40; rangeCategory = "40 VDC 75 Mohm"; break;
        case 4: voltsPerDiv = 57; rangeCategory = "57 VDC 75 Mohm"; break;
        case 5: voltsPerDiv = 57; rangeCategory = "57 VDC 400 Mohm"; break;
        case 6: voltsPerDiv = 400;   rangeCategory = "400 VDC 75 Mohm"; break;
        case 7: voltsPerDiv = 570.0; rangeCategory = "570 VDC 75 Mohm"; break;
        case 8: voltsPerDiv = 40.0;  rangeCategory = "40 VAC 75 Mohm"; break;
        case 9: voltsPerDiv = 400.0; rangeCategory = "400 VAC 75 Mohm"; break;
        case 10: voltsPerDiv = 4.0;  rangeCategory = "4 VAC 75 Mohm"; break;
        default: voltsPerDiv = 5.7;  rangeCategory = "5.7 VDC 400 Mohm"; break;
        }
        TextView rangeTxt = (TextView)findViewById(R.id.txtRange);
        rangeTxt.setText("Range: " + rangeCategory);
        TextView modeTxt = (TextView)findViewById(R.id.txtMode);
        modeTxt.setText(onOff ? "Mode: On/Off" : "Mode: Single");
        // In on/off mode rateTimer trims by count (200 samples), not by time, so the length input
        // has no effect and is disabled.
        if (onOff) lengthInput.setEnabled(false);
        
    	waveRecycler = (RecyclerView)findViewById(R.id.waveRecycler);
    	// With reverseLayout, position 0 (the newest sample) sits at the end edge; rateTimer
    	// scrolls back to it after each update.
    	LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
    	waveRecycler.setLayoutManager(layoutManager);
    	adapter = new PointAdapter(this, this, waveforms);
    	waveRecycler.setAdapter(adapter);
    	waveRecycler.setHasFixedSize(true);
    	waveRecycler.setItemViewCacheSize(1000);
    	
    	interceptFrame = findViewById(R.id.interceptFrame);
    	interceptFrame.setOnClickListener(new WaveformButtonListener(this, 4));
    	interceptFrame.setOnDragListener(new WaveformDragListener(this, 1));
    	interceptFrame.setVisibility(View.GONE);
    	
    	Log.d("WaveTest", "onCreate() finished. onOff = " + onOff + ", voltsOnStr = " + voltsKey);
    	FrameLayout maxFrame = ((FrameLayout)findViewById(R.id.maxLine));
    	maxFrame.addView(new DashedLineView(self));
    	
    	FrameLayout midFrame = ((FrameLayout)findViewById(R.id.midLine));
    	midFrame.addView(new DashedLineView(self));
    	
    	FrameLayout minFrame = ((FrameLayout)findViewById(R.id.minLine));
    	minFrame.addView(new DashedLineView(self));
    	
    	// maxPixel is 18 dp converted to pixels, e.g. 54 px at a display density of 3.0.
    	maxPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 18, getResources().getDisplayMetrics());
        
        LayoutListener listener = new LayoutListener(this, 4);
        waveRecycler.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        
        // recall mSeconds and the running state after recreation
        if (savedInstanceState != null) {
        	// Restores seconds and shows it in the input, so the trim window matches the displayed
        	// length.
        	int mSeconds = seconds = savedInstanceState.getInt("mSeconds");
        	lengthInput.setText(Integer.toString(mSeconds));
        	
            // A fresh instance has isStarted false, so a capture saved as started is restarted
            // through the same start click.
            if (savedInstanceState.getBoolean("isStarted") && !isStarted) 
            	startClick.onClick(startButton);
        }
    }
    
    @Override public final void onPause() {
        super.onPause();
    }

    /**
     * A capture that onSaveInstanceState stopped runs again when the screen returns without being
     * recreated.
     */
    @Override public final void onStart() {
        super.onStart();
        // The flag is cleared after the check, so only one return from a save restarts the
        // capture.
        if (stoppedBySave && !isStarted) startClick.onClick(startButton);
        stoppedBySave = false;
    }
    
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	switch (requestCode) {
		// The prompt's reply: Action true with a save starts writing, while Action false during a
		// recording ends it.
		case 53:
			// The prompt's Cancel answers RESULT_CANCELED with Action false, so only the data is checked.
			if (data != null) {
				boolean save = data.getBooleanExtra("Action", false);
				if (save) {
					String csvName = data.getStringExtra("Input");
					Log.d("RecordTest", "startWaveform()");
					if (recording) {
						// each recording gets the next stored id
						SharedPreferences prefs = getPreferences(MODE_PRIVATE);
						// The counter lives in this activity's private preferences and is
						// incremented before use; a stored 4 gives id 5 and, with a blank name,
						// "waveform5".
						int waveId = prefs.getInt("WaveId", 0) + 1;
						prefs.edit().putInt("WaveId", waveId).apply();
						StringBuilder waveName = new StringBuilder()
								.append(csvName == null || csvName.trim().equals("") ? "waveform" + waveId : csvName);
						// RecordTask runs off the UI thread, so writing the file does not block
						// rateTimer.
						new Thread(new RecordTask(this, waveName, waveId, 8)).start();
					}
				} else if (recording) {
			        // Clicking through recordButton runs recordClick; only if the button is absent
			        // is the flag cleared directly.
			        if (recordButton != null) recordButton.callOnClick();
			        else recording = false;
				}
			}
			break;
			
		default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
		}
    }
	
	@Override public final void onBackPressed() {
    	
    	// requires the main activity to still be present
    	TSSActivity.current.getClass();
    	if (!onOffMode) DeviceManager.setFilterWindow(25);
        isStarted = false;
        recording = false;
        // Removing all callbacks drops the pending rateTimer post, so sampling ends with the
        // screen.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onBackPressed();
    }
    	
    @Override public final void onDestroy() {
    	if (handler != null) handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
    
	@Override public final void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isStarted", isStarted);
        savedInstanceState.putInt("mSeconds", seconds);
        // The state is written first, so a running capture is saved as started even though the
        // start click fires before saving finishes. onStart starts it again if the screen returns
        // without being recreated.
        if (isStarted) {
            stoppedBySave = true;
            startClick.onClick(startButton);
        }
        super.onSaveInstanceState(savedInstanceState);
    }
	
	/**
	 * One sampling step while started: the newest meter reading in the view model becomes a sample
	 * at the front of waveforms (and goes to the CSV writer while recording). Samples older than
	 * the sampling length are dropped (in on/off mode, all but the newest 200), then the scale,
	 * the count, max and min texts and the chart follow. It posts itself again every 200 ms until
	 * sampling stops.
	 */
	public final void rateTimer() {
		// Once isStarted is false, the timer neither samples nor re-posts itself, which ends the
		// loop.
		if (!isStarted) return;
		MeasurementResult reading = deviceState.lastSnapshot;
		// Compares by identity, so a new snapshot object is sampled even if its values equal those
		// of the last one.
		if (reading != null && reading != lastReading) {
			lastReading = reading;
			try {
				JSONObject sample = new JSONObject();
				sample.put(voltsKey, reading.measuredValue);
				sample.put(timeKey, reading.startTime);
				if (onOffMode) {
					sample.put(voltsOffKey, reading.secondaryValue);
					sample.put(offTimeKey, reading.endTime);
				}
				waveforms.add(0, sample);
				if (recording) recordQueue.add(sample);
				// In single mode, for example with seconds 10 and a newest start time of 50000,
				// samples timed before 40000 are removed; the newest sample always survives
				// because its own time equals startTime.
				while (onOffMode ? waveforms.size() > 200 : ((JSONObject) waveforms.get(waveforms.size() - 1)).getLong(timeKey) < reading.startTime - seconds * 1000L)
					waveforms.remove(waveforms.size() - 1);
				// measuredMax is the value of largest magnitude, maxVolts the opposite extreme.
				double high = Double.NEGATIVE_INFINITY, low = Double.POSITIVE_INFINITY;
				for (Object o : waveforms) {
					double on = ((JSONObject) o).getDouble(voltsKey);
					double off = onOffMode ? ((JSONObject) o).getDouble(voltsOffKey) : on;
					high = Math.max(high, Math.max(on, off));
					low = Math.min(low, Math.min(on, off));
				}
				// For example, high 3 and low -5 give measuredMax -5 and maxVolts 3; with a single
				// sample of 2, both become 2.
				measuredMax = Math.abs(high) >= Math.abs(low) ? high : low;
				maxVolts = measuredMax == high ? low : high;
				readCountTxt.setText(String.format("%s %d", getString(R.string.readingsColon), waveforms.size()));
				maxTxt.setText(String.format("%s %1.3f", getString(R.string.max), high));
				minTxt.setText(String.format("%s %1.3f", getString(R.string.min), low));
				adapter.notifyDataSetChanged();
				waveRecycler.scrollToPosition(0);
			} catch (Exception e) {
				Log.d("WaveTest", "Exception in rateTimer(). " + e.getMessage());
			}
		}
		// handler must already be set while started, as it is used here without a null check.
		handler.postDelayed(this::rateTimer, 200);
	}

	public static int voltsToPosition(WaveformActivity activity, double volts) {
		
		// determine scale from range setting
		if (!activity.onOffMode && Math.abs(activity.measuredMax - activity.maxVolts) <= (activity.voltsPerDiv * 0.05)) 
        {  
			// small spread: pad both ends by 2.5% of the range
			double pad = activity.voltsPerDiv * 0.025;
			double lowVolts;
			double highVolts;
			// The padding widens the span away from zero on both sides, whichever sign the
			// readings have.
			if (activity.measuredMax > 0) {
				lowVolts = activity.maxVolts - pad;
				highVolts = activity.measuredMax + pad;
			} else {
				lowVolts = activity.maxVolts + pad;
				highVolts = activity.measuredMax - pad;
			}
			
			// For example, voltsPerDiv 5.7 gives a pad of 0.1425; with measuredMax 2.0 and
			// maxVolts 1.9 the span is 1.7575 to 2.1425, so 2.0 maps to 0.2425 / 0.385 ≈ 0.63.
			double percentage =  Math.abs(volts - lowVolts) / Math.abs(highVolts - lowVolts); // normalize to 0 to 1
			Log.d("ScaleTest", "maxVolts: " + activity.measuredMax);
			if (percentage > 1) {
				return activity.maxPixel; // cap top
				
			} else if (percentage < 0) {
				return activity.minPixel; // cap bottom
				
			} else {
				// For example, with minPixel 300 and maxPixel 54, a percentage of 0.63 gives 300 -
				// 246 × 0.63 ≈ 145.
				return (int) ((double)activity.minPixel - 
						((double)(activity.minPixel - activity.maxPixel) * percentage));
			}
				
        } else {
        	// Position is the distance from maxVolts over the full spread; with measuredMax -5 and
        	// maxVolts 3, a value of 0 gives 3 / 8 = 0.375.
        	double volts2 = Math.abs(volts - activity.maxVolts);
        	double mxVolts = Math.abs(activity.measuredMax - activity.maxVolts);
			
			double percentage =  volts2 / mxVolts; // normalize to 0 to 1
			Log.d("ScaleTest", "maxVolts: " + activity.measuredMax);
			// 0/0 (NaN) when every value equals the reference, e.g. a flat signal: drawn at the top
			// with measuredMax.
			if (percentage > 1 || Double.isNaN(percentage)) {
				return activity.maxPixel; // cap top
				
			} else if (percentage < 0) {
				return activity.minPixel; // cap bottom
				
			} else {
				return (int) ((double)activity.minPixel - 
						((double)(activity.minPixel - activity.maxPixel) * percentage));
			}
		}
	}
	
	
}
