/*
 * Runs the GPS Sync Wizard screen. The user enters on and off cycle times, delays, a start time
 * and a correction, picks a meter range, and collects a sample of meter readings that is drawn as
 * a waveform. While collecting is set, readings come in through onReadingReceived. They go into
 * the readings list and the renderer's queue, the first one sets cycleStart, and stopCollect runs
 * once a reading is durationMs past the first. onStart registers this activity for USB events and
 * device callbacks, and onStop releases the USB receiver. When a device is lost, a dialog is
 * shown, and its OK answer reconnects the device.
 */
package com.pelsavik.android.tss;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelsavik.android.mcmlibs.controls.MCMToggleButton;
import com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner;
import com.pelsavik.android.mcmlibs.usb.UsbStateReceiver;
import com.mcmiller.sitesurvey.R;

import base.BaseActivity;
import app.registry.ViewModelRegistry;

import app.device.DeviceCallbacks;
import app.device.DeviceManager;

import app.math.DeviceInfoResult;
import app.math.MeasurementResult;
import app.math.MeterSettings;
import app.math.OnOffGpsSync;
import app.math.CommonLabels;

import app.survey.SyncWizReading;
import app.survey.SyncWizCheckTask;
import app.survey.SurveyViewModel;
import app.survey.SyncWizCloseListener;
import app.survey.SyncWizControlListener;
import app.survey.SyncWizFocusListener;
import app.survey.SyncWizRunnable;
import app.survey.SyncWizTextWatcher;
import app.survey.TimeFieldPicker;
import app.survey.TimerTickTask;
import app.survey.WaveformView;
import app.survey.WaveformRenderer;

import app.ui.AlertHelper;

import ftdi.StatusListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;

public class SyncWizActivity extends BaseActivity implements StatusListener, DeviceCallbacks {
    public boolean paused;
    public String deviceType;
    public int redColor;
    public int greenColor;
    public int blueColor;
    public int magentaColor;
    public boolean cycleRunning;
    public long startMs;
    public long cycleStart;
    /**
     * Static, so every instance shares it. Each onCreate picks the long or short range names by
     * device type, and the range spinner's position indexes into it.
     */
    public static String[] labels;
    public WaveformRenderer waveformData;
    public WaveformView waveformView;
    public int pendingCount;
    public int sampleCount;
    public long baseTime;
    public ConstraintLayout helpPage;
    public TextView collectButton;
    /**
     * Length of one collection, counted from the first reading's timestamp. It ends the collection
     * and scales the progress bar.
     */
    public int durationMs;
    /**
     * Added to onTime, it gives the cycle interval that cycleStart is aligned to.
     */
    public int offTime;
    public int onTime;
    /**
     * Gate for onReadingReceived. stopCollect clears it, so readings that arrive later are
     * ignored.
     */
    public boolean collecting;
    /**
     * Field initializers run after the static block, so this takes index 2 of whichever array
     * labels holds at construction time. A later onCreate may swap that array.
     */
    public String sourceLabel = labels[2];
    public MCMToggleButton cycleToggle;
    public RoundedOutlinedSpinner rangeSpinner;
    public ImageView gpsImage;
    public ProgressBar progressBar;
    public EditText correctionEdit;
    public EditText startTimeEdit;
    public EditText offDelayEdit;
    public EditText onDelayEdit;
    public EditText offCycleEdit;
    public EditText onCycleEdit;
    public SurveyViewModel viewModel;
    public RadioButton offDelayRadio;
    public RadioButton onDelayRadio;
    public RadioButton offCycleRadio;
    public RadioButton onCycleRadio;
    public RadioButton correctionRadio;
    public RelativeLayout relativeLayout;
    /**
     * Made once in onCreate and cancelled in onDestroy, which sets it back to null.
     */
    public Timer timer;
    public int prefCorrection;
    public int cycleIndex;
    public int onDelay;
    public int offDelay;
    /** True when the cycle starts with its ON part (the cycle-start toggle is off). */
    public boolean phase = true;
    public final SyncWizControlListener helpClickListener;
    public final SyncWizControlListener helpCloseListener;
    public final SyncWizControlListener collectClickListener;
    public final SyncWizCheckTask collectTask;
    public final SyncWizTextWatcher correctionWatcher;
    public final SyncWizTextWatcher onCycleWatcher;
    public final SyncWizTextWatcher offCycleWatcher;
    public final SyncWizTextWatcher onDelayWatcher;
    public final SyncWizTextWatcher offDelayWatcher;
    public final SyncWizFocusListener cycleFocusListener;
    public final SyncWizFocusListener onDelayFocusListener;
    public final SyncWizFocusListener offDelayFocusListener;
    public final View.OnTouchListener touchListener;
    /**
     * stopCollect removes collectTask from this handler, so a pending collect check does not fire
     * after the collection ends.
     */
    public final Handler handler;
    public SyncWizControlListener radioListener;
    public AdapterView.OnItemSelectedListener spinnerListener;
    public ActivityResultLauncher dialogLauncher;
    /**
     * Readings of the current collection, oldest first. Index 0 is the start for the progress and
     * stop checks.
     */
    public ArrayList readings;
    /**
     * Cleared on each ACTION_DOWN and set again by touchListener when the touch lands on one of
     * the edits.
     */
    public View touchedView;

    public SyncWizActivity() {
        // The meter the wizard works with: the one connected when it opens.
        this.deviceType = DeviceManager.activeType;
        this.onCycleEdit = null;
        this.offCycleEdit = null;
        this.onDelayEdit = null;
        this.offDelayEdit = null;
        this.startTimeEdit = null;
        this.correctionEdit = null;
        this.correctionRadio = null;
        this.onCycleRadio = null;
        this.offCycleRadio = null;
        this.onDelayRadio = null;
        this.offDelayRadio = null;
        this.collectButton = null;
        this.gpsImage = null;
        this.helpPage = null;
        this.progressBar = null;
        this.relativeLayout = null;
        this.handler = new Handler();
        this.collecting = false;
        this.waveformView = null;
        this.waveformData = null;
        this.pendingCount = 0;
        this.cycleRunning = false;
        this.timer = null;
        this.durationMs = 0;
        this.prefCorrection = 0;
        this.greenColor = Color.GREEN;
        this.magentaColor = Color.MAGENTA;
        this.blueColor = Color.BLUE;
        this.redColor = Color.RED;
        // Each listener is built once here, with this activity and a code, and most are attached
        // to their controls in onCreate. The same listener classes serve several controls.
        this.helpClickListener = new SyncWizControlListener(this, 1);
        this.helpCloseListener = new SyncWizControlListener(this, 2);
        this.collectClickListener = new SyncWizControlListener(this, 3);
        this.collectTask = new SyncWizCheckTask(this, 1);
        this.correctionWatcher = new SyncWizTextWatcher(this, 1);
        this.onCycleWatcher = new SyncWizTextWatcher(this, 2);
        this.offCycleWatcher = new SyncWizTextWatcher(this, 3);
        this.onDelayWatcher = new SyncWizTextWatcher(this, 4);
        this.offDelayWatcher = new SyncWizTextWatcher(this, 0);
        this.cycleFocusListener = new SyncWizFocusListener(this, 0);
        this.onDelayFocusListener = new SyncWizFocusListener(this, 1);
        this.offDelayFocusListener = new SyncWizFocusListener(this, 2);
        // Remembers the edit being touched, for the keyboard check after each touch.
        this.touchListener = (v, event) -> {
            this.touchedView = v;
            return false;
        };
        this.radioListener = new SyncWizControlListener(this, 0);
        // A picked range goes to the meter and labels the readings collected from then on.
        this.spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Applied to the meter before the label changes, so readings that follow carry the
                // new range's name.
                DeviceManager.applySettings(position, -1);
                sourceLabel = labels[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        // Launchers must be registered before the activity reaches CREATED, so registering here
        // during construction is allowed.
        // Answers of the lost-device dialogs: OK reconnects, to the VoltTab for subject 104.
        this.dialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (result.getResultCode() == RESULT_OK && data != null && data.getBooleanExtra("Action", false)) {
                        if (data.getIntExtra("Subject", 0) == 104) DeviceManager.connectVoltTab();
                        else DeviceManager.reconnect();
                    }
                });
        this.startMs = 0L;
        this.cycleStart = 0L;
        this.readings = new ArrayList<>();
        this.touchedView = null;
    }

    static {
        labels = MeterSettings.rangeNamesShort;
        TAG = "SyncWizActivity";
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        this.setContentView(R.layout.activity_sync_wiz);
        this.setTitle("GPS Sync Wizard");
        String viewModelTag = this.getIntent().getStringExtra("ViewModel");

        // Take over the view model the caller registered under this tag
        if (ViewModelRegistry.instance == null) {
            ViewModelRegistry.instance = new ViewModelRegistry();
        }
        ViewModelRegistry registry = ViewModelRegistry.instance;
        Object model;
        // Take and remove happen under the registry's lock, so each registered model is handed to
        // only one activity. A tag that is missing leaves viewModel null.
        synchronized (registry) {
            if (registry.entries.containsKey(viewModelTag)) {
                model = registry.entries.get(viewModelTag).get();
                registry.entries.remove(viewModelTag);
            } else {
                model = null;
            }
        }
        this.viewModel = (SurveyViewModel) model;

        // Reassigning the static array here also changes the labels every other instance of this
        // activity indexes.
        if ("VoltTab".equals(this.deviceType)) {
            labels = MeterSettings.rangeNames;
        } else {
            labels = MeterSettings.rangeNamesShort;
        }

        this.relativeLayout = findViewById(R.id.RelativeLayout04);
        this.rangeSpinner = findViewById(R.id.rosRange);
        // The listener is set before the options are filled in.
        this.rangeSpinner.setOnItemSelectedListener(this.spinnerListener);
        this.rangeSpinner.setOptions(DeviceManager.getOptionNames());
        this.cycleToggle = findViewById(R.id.togCycleStart);
        this.cycleToggle.setOnClick(new SyncWizRunnable(this, 1));

        // Get UI elements
        this.collectButton = findViewById(R.id.btnCollect);
        this.collectButton.setOnClickListener(this.collectClickListener);

        this.onCycleEdit = findViewById(R.id.editOnCycle);
        this.onCycleEdit.addTextChangedListener(this.onCycleWatcher);
        // Both cycle edits share one focus listener. Each delay edit has its own.
        this.onCycleEdit.setOnFocusChangeListener(this.cycleFocusListener);
        this.onCycleEdit.setOnTouchListener(this.touchListener);

        this.offCycleEdit = findViewById(R.id.editOffCycle);
        this.offCycleEdit.addTextChangedListener(this.offCycleWatcher);
        this.offCycleEdit.setOnFocusChangeListener(this.cycleFocusListener);
        this.offCycleEdit.setOnTouchListener(this.touchListener);

        this.onDelayEdit = findViewById(R.id.editOnDelay);
        this.onDelayEdit.addTextChangedListener(this.onDelayWatcher);
        this.onDelayEdit.setOnFocusChangeListener(this.onDelayFocusListener);
        this.onDelayEdit.setOnTouchListener(this.touchListener);

        this.offDelayEdit = findViewById(R.id.editOffDelay);
        this.offDelayEdit.addTextChangedListener(this.offDelayWatcher);
        this.offDelayEdit.setOnFocusChangeListener(this.offDelayFocusListener);
        this.offDelayEdit.setOnTouchListener(this.touchListener);

        this.startTimeEdit = findViewById(R.id.editStartTime);
        // The picker is made only for its effect on the edit, and no reference to it is kept.
        new TimeFieldPicker(this, this.startTimeEdit);

        this.correctionEdit = findViewById(R.id.editCorrection);
        // The stored correction is read again on each creation, before the watcher is attached.
        this.prefCorrection = app.prefs.PrefStore.getInt("pref1301");
        this.correctionEdit.addTextChangedListener(this.correctionWatcher);
        this.correctionEdit.setOnTouchListener(this.touchListener);

        this.correctionRadio = findViewById(R.id.radCorrection);
        this.correctionRadio.setOnClickListener(this.radioListener);
        this.onCycleRadio = findViewById(R.id.radOnCycle);
        this.onCycleRadio.setOnClickListener(this.radioListener);
        this.onDelayRadio = findViewById(R.id.radOnDelay);
        this.onDelayRadio.setOnClickListener(this.radioListener);
        this.offCycleRadio = findViewById(R.id.radOffCycle);
        this.offCycleRadio.setOnClickListener(this.radioListener);
        this.offDelayRadio = findViewById(R.id.radOffDelay);
        this.offDelayRadio.setOnClickListener(this.radioListener);
        ImageView helpImage = findViewById(R.id.imageHelp);
        helpImage.setOnClickListener(helpClickListener);
        this.gpsImage = findViewById(R.id.imageGPS);

        this.helpPage = findViewById(R.id.helpPage);
        // Hidden until the help icon's listener shows it. The close button's listener is attached
        // just below.
        this.helpPage.setVisibility(View.INVISIBLE);
        View closeHelp = findViewById(R.id.btnHelpClose);
        closeHelp.setOnClickListener(helpCloseListener);

        this.progressBar = findViewById(R.id.progressBar2);
        // Hidden until a collection runs. stopCollect hides it again.
        this.progressBar.setVisibility(View.INVISIBLE);
        // mutate() lets the colour filter change this bar's drawable without touching other
        // drawables loaded from the same resource.
        Drawable drawable = this.progressBar.getProgressDrawable().mutate();
        drawable.setColorFilter(Color.parseColor("#ffff8020"), PorterDuff.Mode.SRC_IN);
        this.progressBar.setProgressDrawable(drawable);

        View imageCancel = findViewById(R.id.imageCancel);
        // Cancel and OK share one listener class, told apart by their code.
        imageCancel.setOnClickListener(new SyncWizCloseListener(this, 0));

        View imageOK = findViewById(R.id.imageOK);
        imageOK.setOnClickListener(new SyncWizCloseListener(this, 1));

        // The timer ticks every 100 ms from now on, until onDestroy cancels it. The null check
        // stops a second timer being made, and any scheduling failure is ignored.
        if (this.timer == null) {
            try {
                TimerTickTask tickerTask = new TimerTickTask(this, 0);
                this.timer = new Timer();
                this.timer.scheduleAtFixedRate(tickerTask, 0L, 100L);
            } catch (Exception e) {
            }
        }

        // The posted runnable runs on the main looper after onCreate returns, once every view
        // above is wired.
        Handler handler = new Handler();
        handler.post(new SyncWizRunnable(this, 2));

        // An exception at any step here ends onCreate quietly, and the steps after it are skipped.
        try {
            this.waveformData = new WaveformRenderer(this);
            this.waveformData.showLabels = true;

            if (this.deviceType != null) {
                this.waveformData.connectionLabel = this.deviceType;
            } else {
                this.waveformData.connectionLabel = WaveformRenderer.noneLabel;
                this.waveformData.connectionId = null;
            }

            this.waveformView = new WaveformView(this);
            this.waveformView.setRenderer(this.waveformData);
            this.waveformView.darkMode = false;
            // The chart is added as a child of the layout and brought in front of the views
            // already there.
            this.relativeLayout.addView(this.waveformView);
            this.relativeLayout.bringChildToFront(this.waveformView);

            this.waveformData.showSecondary = false;
            this.waveformData.chartView = this.waveformView;
            this.waveformData.useRelativeTime = true;
            this.waveformData.cursorBDirty = true;
            this.waveformData.cursorADirty = true;
            this.waveformData.secondaryEnabled = true;
            this.waveformView.mode = 2;
            // Both flags set, so the first timer ticks after creation build and draw the chart.
            this.waveformData.hasPendingData = true;
            this.waveformView.invalidatePending = true;

            // Aborts the remaining setup; caught below
            throw null;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public final void onDestroy() {
        // Shared sync data is cleared before the timer stops, so nothing from this screen outlives
        // it.
        OnOffGpsSync.clearRawData();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onUsbDeviceDetach() {
        Log.d("UsbTest", "VoltmeterBaseActivity onUsbDeviceDetach()");
        // Only a connected VoltTab is dropped on detach. Other meters stay connected.
        if (DeviceManager.isVoltTab()) {
            DeviceManager.disconnect();
            Toast.makeText(this, this.getString(R.string.close_connection_to, "VoltTab"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onUsbDeviceAttach() {
        Log.d("UsbTest", "VoltmeterBaseActivity onUsbDeviceAttach()");
        // Reconnecting is skipped while readings are flowing, so a second attach does not disturb
        // a running connection.
        if (!DeviceManager.isReading()) {
            DeviceManager.connectVoltTab();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Returning to the screen forces a rebuild and redraw on the next tick.
        this.waveformData.hasPendingData = true;
        this.waveformView.invalidatePending = true;
    }

    @Override
    public final void onReadingReceived(final MeasurementResult result) {
        // Readings count only while the device is reading and a collection is running. All others
        // are dropped.
        if (DeviceManager.isReading() && this.collecting) {
            try {
                double dataValue = result.measuredValue;
                long dataTime = result.startTime;
                SyncWizReading data = new SyncWizReading();
                data.label = this.sourceLabel;
                // NaN values are stored as 0.0, so the chart and the cycle maths never see NaN.
                data.value = !Double.isNaN(dataValue) ? dataValue : 0.0;
                data.timestamp = dataTime;
                if (!this.readings.isEmpty()) {
                    ArrayList list = this.readings;
                    SyncWizReading last = (SyncWizReading) list.get(list.size() - 1);
                    long diff = Math.abs(dataTime - last.timestamp);
                    // A gap of more than 600 between this reading and the previous one starts the
                    // collection over. The list and the chart are emptied, and this reading
                    // becomes the first.
                    if (diff > 600L) {
                        this.readings.clear();
                        this.waveformData.clearReadings();
                    }
                }

                this.readings.add(data);
                this.waveformData.queueReading(data);

                if (this.readings.size() == 1) {
                    long firstReading = ((SyncWizReading) this.readings.get(0)).timestamp;
                    long interval = (long) (this.onTime + this.offTime);
                    // The first reading is placed on the cycle grid that starts at baseTime. For
                    // example, with baseTime 10000, onTime 4000, offTime 1000 and a first reading
                    // at 23500, (13500 / 5000) * 5000 = 10000, so cycleStart = 20000. Integer
                    // division truncates toward zero, so a reading before baseTime lands on a
                    // boundary nearer to baseTime. A zero interval throws ArithmeticException,
                    // which the catch logs, and the reading stays in the list.
                    this.cycleStart = this.baseTime + (firstReading - this.baseTime) / interval * interval;
                } else if (data.timestamp >= ((SyncWizReading) this.readings.get(0)).timestamp + (long) this.durationMs) {
                    // Readings arrive on the device thread; the views are reset on the UI thread.
                    this.runOnUiThread(this::stopCollect);
                }

                // Percent of durationMs elapsed since the first reading. For example, 5000 elapsed
                // out of a durationMs of 20000 gives 25.
                int progress = (int) ((data.timestamp - ((SyncWizReading) this.readings.get(0)).timestamp) * 100L / (long) this.durationMs);
                this.progressBar.setProgress(progress);
            } catch (Exception e) {
                Log.d(TAG, "VMSetRawReading() error setting reading:\n" + e.getMessage());
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.d("UsbTest", "VoltmeterBaseActivity onStart()");
        // Events go to this activity only while it is started. Both registrations are static and
        // replace whatever was set before.
        UsbStateReceiver.setListener(this);
        DeviceManager.callbacks = this;
    }

    @Override
    public final void onStop() {
        super.onStop();
        Log.d("UsbTest", "VoltmeterBaseActivity onStart()");

        boolean detachPending = UsbStateReceiver.pendingDetach;

        try {
            // The receiver is disabled only if this activity is still its listener, so a listener
            // registered since then by another screen is kept.
            if (UsbStateReceiver.listener == this) {
                UsbStateReceiver.setReceiverEnabled(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                UsbStateReceiver.listener = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses "H:M[:S]" onto today's date and returns epoch milliseconds. A missing or unparsable
     * part, and every part after it, becomes 0. For example "7:30" gives today at 07:30:00.000,
     * and null or "x" gives midnight today.
     */
    public final long parseTime(String timeStr) {
        // Starts from the current date and time. Only the fields set below are replaced.
        Calendar calendar = Calendar.getInstance();

        try {
            String[] timeParts = timeStr.split(":");
            // Calendar is lenient by default, so out-of-range values roll over. For example,
            // "25:00" gives 01:00 tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));

            try {
                calendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));

                try {
                    calendar.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));
                } catch (Exception e) {
                    calendar.set(Calendar.SECOND, 0);
                }
            } catch (Exception e) {
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
        } catch (Exception e) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }

        // Milliseconds are always zeroed, so equal strings parsed on the same day give equal
        // results.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    public final void stopCollect() {
        // Cleared first, so readings that arrive during the reset are already ignored by
        // onReadingReceived.
        this.collecting = false;
        this.handler.removeCallbacks(this.collectTask);
        this.progressBar.setVisibility(View.INVISIBLE);
        // The button goes back to its collect label, marking the collection as ended.
        this.collectButton.setText(this.getText(R.string.collect_sample));
        // The readings list and the chart's readings are kept here. resetState also clears the
        // chart.
        OnOffGpsSync.clearRawData();
        this.waveformView.invalidatePending = true;
    }

    public static final String TAG;

    /**
     * Has the chart take in its readings and redraw on the next timer tick.
     */
    public final void redraw() {
        if (this.waveformData != null) this.waveformData.hasPendingData = true;
        if (this.waveformView != null) this.waveformView.invalidatePending = true;
    }

    /**
     * Ends a collection that brought no readings: the collect state and the chart are reset.
     */
    public final void resetState() {
        this.stopCollect();
        this.waveformData.clearReadings();
    }

    /**
     * These DeviceCallbacks events need no action on this screen, so their bodies are empty.
     */
    @Override
    public final void onSettingsChanged() {
    }

    @Override
    public final void onReadingsStarted() {
    }

    @Override
    public final void onBatteryLevel(int level) {
    }

    @Override
    public final void onReadingsDone() {
    }

    @Override
    public final void onConnectionLost() {
    }

    @Override
    public final void onDeviceLost(String identifier, boolean bleDevice) {
        // A lost BLE device prompts here. A lost wired device prompts in onConnectionResult, so
        // each kind of loss prompts only once.
        if (bleDevice) {
            // 104 is the Subject that the dialogLauncher callback checks before reconnecting a
            // VoltTab. Other devices get 103, which reconnects through DeviceManager.reconnect.
            int messageId = DeviceManager.isVoltTabType(identifier) ? 104 : 103;
            String message = this.getResources().getText(R.string.vmConnectLost) + "\n\n" +
                    this.getResources().getText(R.string.pleaseDeviceOn);
            this.dialogLauncher.launch(AlertHelper.messageIntent(this, message,
                    messageId, CommonLabels.okLabel, CommonLabels.cancelLabel));
        }
    }

    @Override
    public final void onConnectionResult(String identifier, boolean bleDevice) {
        // Only wired connections prompt here. A BLE result resets the device instead, and a BLE
        // loss prompts in onDeviceLost.
        if (!bleDevice) {
            int messageId = DeviceManager.isVoltTabType(identifier) ? 104 : 103;
            String message = this.getResources().getText(R.string.vmConnectLost) + "\n\n" +
                    this.getResources().getText(R.string.pleaseDeviceOn);
            this.dialogLauncher.launch(AlertHelper.messageIntent(this, message,
                    messageId, CommonLabels.okLabel, CommonLabels.cancelLabel));
        } else {
            DeviceManager.resetDevice();
        }
    }

    @Override
    public final void onDeviceInfo(DeviceInfoResult deviceInfo) {
    }

    @Override
    public final Activity getActivity() {
        // Lets DeviceCallbacks users reach this screen as an Activity.
        return this;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            // touchedView is cleared before the event is dispatched, so afterwards it holds an
            // edit only if this gesture touched one.
            this.touchedView = null;
            // The check task runs on its own thread for each finger-down, so the touch dispatch
            // does not wait for it.
            Thread thread = new Thread(new SyncWizCheckTask(this, 0));
            thread.start();
        }

        // The event still goes through normal dispatch, which is where touchListener records the
        // touched edit.
        return super.dispatchTouchEvent(me);
    }

    @Override
    public final void onLocationUpdate(Location location) {
        // Location updates can arrive off the main thread, so the UI work is posted to the UI
        // thread.
        this.runOnUiThread(new SyncWizRunnable(this, 0));
    }
}
