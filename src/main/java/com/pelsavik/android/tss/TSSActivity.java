/*
 * Runs the main survey screen: a site table beside one container that swaps voltmeter, settings,
 * site and waveform fragments. All of these share one SurveyViewModel. Device callbacks for
 * readings, battery, location and connection arrive off the UI thread; they store data in the view
 * model and post task objects through runOnUiThread. onCreate reads preferences, starts a 100 ms
 * timer, builds the fragments and restores the table and the shown fragment. On a fresh start it
 * also queues recovery and reopen prompts. Menu actions set selectionMode or pendingAction before
 * launching a screen, and onActivityResult reads them back to route the answer.
 */
package com.pelsavik.android.tss;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import app.prefs.PrefStore;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.ConnectionNotifier;
import app.device.DeviceManager;
import app.device.LicensedActivity;
import app.device.MainTask;

import com.pelsavik.android.mcmlibs.SelectionActivity;
import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.pelsavik.android.tss.fragments.VoltmeterFragment;
import com.mcmiller.sitesurvey.R;

import app.contracts.DocumentPickerContract;

import app.database.SurveyDatabase;

import app.ui.AlertHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;

import app.data.GpsFix;
import app.data.SurveySite;
import app.data.Survey;

import org.json.JSONObject;

import app.settings.SettingsFragment;
import app.settings.SiteFragment;
import app.settings.WaveformFragment;

import app.math.AppInfo;
import app.math.CommonLabels;
import app.math.MeasurementResult;

import status.BatteryUpdater;

import app.ui.DeviceClickListener;

import app.survey.CloseSurveyTask;
import app.survey.DeleteFilesTask;
import app.survey.ExportFilesTask;
import app.survey.OpenSurveyTask;
import app.survey.PointAdapter;
import app.survey.ReadingTask;
import app.survey.ToastOrCloseTask;
import app.survey.SurveyViewModel;
import app.survey.TimerTickTask;
import app.survey.UiUpdateTask;

import util.FileHelper;

public class TSSActivity extends LicensedActivity {

	public static final String dotsLabel = MyApplication.getResString(R.string.dots);
	public static final String logTag = "TSSActivity";

	public TextView readingText, secondaryReadingText;
	public ImageView gpsImage;
	/**
	 * Must be set before showSelection, because onActivityResult case 50 reads it when the
	 * selection returns.
	 */
	public int selectionMode = 0; //0 = Open, 1 = Export, 2 = Delete
	public ImageView btImage = null;
	public boolean hasLocation = false;
	public boolean hasWindowFocus = false, autoSelectNearest = true;
	/**
	 * onCreate recomputes refreshInterval as seconds times 10, which matches the 100 ms timer
	 * period, with 20 as both default and floor. pollCount starts at zero.
	 */
	public int refreshInterval = 20, pollCount = 0;
	public int readingTimeout = 0;
	public boolean wasConnected = false;
	public ImageView batteryImage;
	public TextView batteryText;
	public Timer refreshTimer = null;
	public TextView toggleButton;
	public RecyclerView siteList;
	public Location lastLocation = null;
	public DeviceClickListener toggleClickListener = new DeviceClickListener(this, 11);
	public final Object displayingReadingLock = new Object();
	public boolean displayingReading = false;
	/** Held by FileSyncTask while it syncs the files; busy is true until it is done. */
	public final Object lock = new Object();
	public boolean busy = false;

	/**
	 * Obtained through ViewModelProvider, so it outlives configuration recreation; the fragments
	 * and the site adapter keep their state in it.
	 */
	public SurveyViewModel viewModel;
	/**
	 * Mirrors viewModel.adapter; it stays null until setupSiteList finds an open survey with a
	 * site list.
	 */
	public PointAdapter siteAdapter;
	public VoltmeterFragment voltmeterFragment;
	public SiteFragment surveyFragment;
	public SettingsFragment settingsFragment;
	public WaveformFragment waveformFragment;

	/**
	 * Static handle for refreshSiteList and postMessage. It is set in onCreate and cleared in
	 * clearLicenseState, and both helpers do nothing while it is null (refreshSiteList also while
	 * no survey's site list is shown).
	 */
	public static TSSActivity current;

	/**
	 * The incomplete-only flag is passed so the adapter can rebuild its filtered rows;
	 * requestLayout then makes the list measure and draw again.
	 */
	public static void refreshSiteList() {
		if (current == null || current.siteAdapter == null)
			return;
		current.siteAdapter.refreshSelection(current.viewModel.incompleteSitesOnly);
		current.siteList.requestLayout();
	}

	/**
	 * A single instance, reposted by onReadingReceived for every new reading.
	 */
	public final ReadingTask readingUpdater = new ReadingTask(this, 0);
	/**
	 * viewModel.shownFragment holds the index last passed to showFragment. At 3 (waveform from the
	 * menu) a reading is only queued for the chart, and only while recording. Any other index,
	 * including 4, updates the text views instead.
	 */
	public static void showReading(TSSActivity act) {
		if (act.viewModel.shownFragment == 3) {
			// Outside recording, readings on the chart screen are dropped, and the text views are
			// not touched either.
			if (act.viewModel.active) {
				WaveformFragment waveform = act.waveformFragment;
				MeasurementResult snapshot = act.viewModel.lastSnapshot;
				JSONObject readingJson = null;
				try {
					// measuredValue, secondaryValue and startTime are each passed twice, once for
					// each of the two matching parameter slots.
					readingJson = AlertHelper.buildReadingJson(snapshot.range, snapshot.measuredValue, snapshot.measuredValue,
							snapshot.secondaryValue, snapshot.secondaryValue, new Date(snapshot.startTime),
							new Date(snapshot.startTime), new Date(snapshot.endTime));
				} catch (Exception ignored) {}
				// sampleLock is both the queue and its monitor: the add and the notifyAll happen
				// under the same lock, so a thread waiting on it wakes with the new entry present.
				synchronized (waveform.sampleLock) {
					waveform.sampleLock.add(readingJson);
					waveform.sampleLock.notifyAll();
				}
			}
		} else {
			// lastSnapshot may already have been replaced by a newer reading since the task was
			// posted, so the latest value is shown.
			final MeasurementResult reading = act.viewModel.lastSnapshot;
			if (reading == null) {
				Log.e(logTag,"SetRawReading...cannot set, reading data is null");
				return;
			}
			Log.d(logTag,"SetRawReading()");
			try {
				String newReading = act.viewModel.describeState(true, reading);
				act.readingText.setText(newReading);
				// Removing the pending post first restarts the 2000 ms delay, so hideReadingTask
				// runs two seconds after the most recent reading and not after the first of a
				// burst.
				act.readingText.removeCallbacks(act.hideReadingTask);
				act.readingText.postDelayed(act.hideReadingTask, 2000);

				String secondaryReading = act.viewModel.describeState(false, reading);
				// A null secondary description hides the view with GONE, so it takes no layout
				// space.
				if (secondaryReading == null)
					act.secondaryReadingText.setVisibility(View.GONE);
				else {
					act.secondaryReadingText.setVisibility(View.VISIBLE);
					act.secondaryReadingText.setText(secondaryReading);
				}
			} catch (Exception e) {
				Log.e(logTag, "EXCEPTION: SetRawReading "+e.getMessage(),e);
			}
		}
	}
	public final UiUpdateTask hideReadingTask = new UiUpdateTask(this, 0);

	/**
	 * Indices 3 and 4 both show the waveform; 4 also hides the table toggle. An index outside 0-4
	 * returns before shownFragment is changed.
	 */
	public final void showFragment(int index) {
		Fragment fragment = null;
		switch(index) {
			case 0:
				fragment = voltmeterFragment;
				break;
			case 1:
				fragment = settingsFragment;
				break;
			case 2:
				fragment = surveyFragment;
				break;
			case 3:
			case 4:
				fragment = waveformFragment;
				break;
		}
		// Leaves both the transaction and shownFragment untouched when the index has no fragment,
		// for example before onCreate has built them.
		if (fragment == null)
			return;
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// replace removes whatever fragment the container held; commit is asynchronous, so the new
		// fragment's view may not exist yet when this method returns.
		transaction.replace(R.id.fragmentContainerView, fragment);
		transaction.commit();
		// Recorded after the commit so that showReading, markLocationReady and selectSite route
		// their work to the fragment now shown.
		viewModel.shownFragment = index;

		// INVISIBLE keeps the toggle's space in the layout, so the rest of the screen does not
		// shift.
		toggleButton.setVisibility(index==4 ? View.INVISIBLE : View.VISIBLE);
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
    	// Set first so the static helpers can reach this instance as soon as creation begins.
    	current = this;
		// appName and appTag are assigned before super.onCreate runs. When there is no match, they
		// keep their earlier values.
		for (String product : AppInfo.productNames) {
			if (product.equals("Site Survey")) {
				appName = product;
				break;
			}
		}
		for (String product : AppInfo.productKeys) {
			if (product.equals("MCMTestSiteSvy")) {
				appTag = product;
				break;
			}
		}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tss);

		// Guarded so that only one timer is ever created per instance; it starts at once and then
		// ticks every 100 ms.
		if (refreshTimer == null) {
			try {
				TimerTickTask task = new TimerTickTask(this, 1);
				refreshTimer = new Timer();
				refreshTimer.scheduleAtFixedRate(task, 0, 100);
			} catch (Exception ignored) {}
		}

		final String autoSelectValue = PrefStore.getString("pref5021");
        final String refreshSeconds = PrefStore.getString("pref50212");
		try {
			// Both values are parsed in one try. If the first fails, neither field changes; if
			// only the second fails, autoSelectNearest is updated and refreshInterval stays at 20.
			autoSelectNearest = Integer.parseInt(autoSelectValue) != 0;
            // Example: "3" gives 3*1000/100 = 30 ticks; "1" gives 10, which max raises to 20.
            refreshInterval = Math.max(Integer.parseInt(refreshSeconds) * 1000 / 100, 20);
		} catch (Exception ignored){}

		// All view setup shares one try, so an exception skips the remaining setup steps but still
		// reaches the missing-file check below.
		try {
			viewModel = new ViewModelProvider(this).get(SurveyViewModel.class);
			siteList = (RecyclerView) findViewById(R.id.rv_siteList);
			LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
			siteList.setLayoutManager(layoutManager);
			siteList.setHasFixedSize(true);
			// With false, an adapter already kept in the view model is reused, so selection
			// survives recreation.
			setupSiteList(false);

			toggleButton = (TextView) findViewById(R.id.textView);
			toggleButton.setOnClickListener(toggleClickListener);
			// Restores the table state that setTableVisible stored in viewModel.tableVisible.
			setTableVisible(viewModel.tableVisible);

			batteryText = (TextView) findViewById(R.id.textBattery);

			btImage = (ImageView) findViewById(R.id.imageBT);
			gpsImage = (ImageView) findViewById(R.id.imageGPS);

			batteryImage = (ImageView) findViewById(R.id.imageBattery);
			batteryImage.setVisibility(View.INVISIBLE);
			batteryText.setVisibility(View.INVISIBLE);

			// New fragment objects are made on every onCreate; each gets the same view model, and
			// showFragment then places the recorded one.
			surveyFragment = new SiteFragment();
			surveyFragment.viewModel = viewModel;

			settingsFragment = new SettingsFragment();
			settingsFragment.survey = viewModel;
			if (settingsFragment.initialized) {
				settingsFragment.refreshSettings();
				settingsFragment.loadSurveyInfo();
			}
			voltmeterFragment = new VoltmeterFragment();
			voltmeterFragment.deviceState = viewModel;
			voltmeterFragment.refreshView();
			waveformFragment = new WaveformFragment();
			waveformFragment.viewModel = viewModel;
			waveformFragment.updateChart();
			// Reopens whichever fragment index shownFragment last recorded.
			showFragment(viewModel.shownFragment);

			// The reading views are handed over when the voltmeter fragment creates its view.
			if (readingText != null) {
				readingText.setText("...");
				secondaryReadingText.setText("...");
			}
			hideGpsIcon();
			// With null, updateStatusIcons hides the device, battery and GPS icons until a product
			// type is applied.
			if (!DeviceManager.isVoltTabReady())
				updateStatusIcons(null);

		} catch (Exception ignored) {}

		// A recreated activity returns here, so the prompts below appear only on a fresh start.
		if (savedInstanceState != null) return;

		// Give user option to recover/delete missing survey files
		if (viewModel.pendingNames == null)
			viewModel.pendingNames = new ArrayList<>();
		else
			viewModel.pendingNames.clear();
		// The list is kept in the view model, so the answer to the recovery prompt can read it
		// after this method has returned.
		ArrayList<String> pendingNames = viewModel.pendingNames;
		ArrayList<String> fileNames = new ArrayList<>();
		Collections.addAll(fileNames, viewModel.listSurveyNames());
        SurveyDatabase db = new SurveyDatabase();
        ArrayList<String> dbNames = new ArrayList<>();
		Cursor cursor = null;
		try {
			db.openWritableDatabase();
			String[] projection = new String[] {"SurveyName"};
			// Reads every SurveyName row of the Surveys table; a failed open or query leaves
			// dbNames empty.
			cursor = db.db.query(false, "Surveys", projection, null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					dbNames.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception ignored) {
		} finally {
			try {
	            // Inside its own try, so a cursor still null after a failed query does not escape
	            // the finally block.
	            cursor.close();
            } catch (Exception ignored) {}
		}
		// A name counts as pending when the database knows it but no survey file does. Example:
		// database {A, B}, files {A} gives pending {B}.
		for (String name : dbNames) {
			if (!fileNames.contains(name))
				pendingNames.add(name);
		}
		if (!pendingNames.isEmpty()) {
			String message = "Survey files have been removed. Do you want to recover the files or delete the backups?";
			// 103 is the action code sent with the prompt. onActivityResult's own switch handles
			// only 101 and 102 for request 51, so this answer must be taken by handleResult.
			enqueueMessage(0, AlertHelper.messageIntent(this, message,
					103,"Delete","Recover"));
		}

		// Open previous survey if it exists
		String prevFileName = viewModel.getLastSurveyName();
		if (prevFileName != null) {
			// 102 matches the pendingAction value that onActivityResult answers by importing the
			// survey named here, kept as asked about, since a recovery before the answer can
			// change which survey is the last.
			selectedSurvey = prevFileName;
			// Queued after the recovery prompt, with the same first argument.
			enqueueMessage(0, AlertHelper.messageIntent(this,
					"Would you like to open "+prevFileName+"?",
					102, getString(R.string.yes), getString(R.string.no)));
		}
    }

    @Override
    public final void applyActivationKey(String productType) {
    	viewModel.deviceLabel = DeviceManager.getDeviceLabel();
    	voltmeterFragment.setDeviceName(viewModel.deviceLabel);
    	updateStatusIcons(productType);
	}

	@Override
    public final void onResume() {
		super.onResume();
    }

    @Override
	public final void onStart() {
    	super.onStart();
    	// Repeats on every start, so icons and label follow any device change made while the
    	// activity was stopped.
    	applyActivationKey(DeviceManager.activeType);
	}

	@Override
	public final void onStop() {
		super.onStop();

		// Readings stop whenever the activity is no longer visible; onStart does not restart them.
		DeviceManager.stopReadings();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void clearLicenseState() {
		// Cleared first, so refreshSiteList and postMessage do nothing from this point on.
		current = null;

		if (refreshTimer != null) {
			refreshTimer.cancel();
			// Set to null so that a later onCreate passes its null check and creates a new timer.
			refreshTimer = null;
		}

		// Goes through closeSurvey, which runs CloseSurveyTask on the open survey.
		if (viewModel != null && viewModel.isSurveyOpen())
			closeSurvey();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        Log.d(logTag,"onWindowFocusChanged hasFocus="+hasFocus);
        // Stored for other code to read; nothing in this class reads it.
        hasWindowFocus = hasFocus;
    }

	@Override
    public final void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * The empty body means the back key neither finishes the activity nor reaches the base class.
	 */
	@Override
	public final void onBackPressed() {
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.mainmenu, menu);
		} catch (Exception ignored){ }
		// Returns true even when inflation fails, so the menu is still displayed.
		return true;
	}

	/** Rebuilds the options menu; may be called from any thread. */
	public final void refreshMenu() {
		// invalidateOptionsMenu must run on the UI thread; Android then calls onCreateOptionsMenu
		// again.
		runOnUiThread(this::invalidateOptionsMenu);
	}

	/** Looks for meters: the Bluetooth permission check, then the device scan screen. */
	public final void discoverDevices() {
		checkBluetoothPermissions();
	}

	/**
	 * Request code 50 is answered in onActivityResult case 50 according to selectionMode.
	 * radioMode true allows one choice, false allows several; Sort false keeps the order given;
	 * selected, when not null, is preselected.
	 */
	public final void showSelection(String prompt, String[] choices, String selected, boolean radioMode) {
		Log.d("SendTest", "ShowSelectionActivity()");
		Intent intent = new Intent(activity, SelectionActivity.class);
		intent.putExtra("UseRadioButtons", radioMode);
		intent.putExtra("AllowMultipleSelection", !radioMode);
		intent.putExtra("Choices", choices);
		intent.putExtra("Selected", selected);
		intent.putExtra("Prompt", prompt);
		intent.putExtra("Sort", false);
		startActivityForResult(intent, 50);
	}

	public final void showDeleteSelection() {
		Log.d(logTag, "showOpenSurveySelectionActivity");
		try {
			// Put together string array from list of strings
			String[] stringArray;
			int i = 0;
			// Survey names fill the array first, then picture names from the waveform manifest.
			// Example: 2 surveys and 3 pictures give 5 entries, with i ending at 5.
			String[] surveyNames = viewModel.listSurveyNames();
			ArrayList<String> pictureNames = new ArrayList<>();
			WaveformFragment.loadManifest(pictureNames);
			// Merge the lists
			stringArray = new String[surveyNames.length+pictureNames.size()];
			for (String item : surveyNames)
				stringArray[i++] = item;
			for (String item : pictureNames)
				stringArray[i++] = item;
			// Start selection activity
			if (stringArray.length > 0) {
				// Set before launching, because the selection result is routed by this value; no
				// entry is preselected for deletion.
				selectionMode = 2;
				showSelection("Select Files to Delete", stringArray, null, false);
			} else
				showActivationResult("No Surveys Found");
		} catch (Exception e) {
			showActivationResult("Error getting list of files");
			Log.e(logTag, "Delete Files Exception: "+e.getMessage(),e);
		}
	}

	public final void showExportSelection() {
		Log.d(logTag, "showOpenSurveySelectionActivity");
		try {
			// Put together string array from list of strings
			String[] stringArray;
			int i = 0;
			String[] surveyNames = viewModel.listSurveyNames();
			ArrayList<String> pictureNames = new ArrayList<>();
			WaveformFragment.loadManifest(pictureNames);
			// Merge the lists
			stringArray = new String[surveyNames.length+pictureNames.size()];
			for (String item : surveyNames)
				stringArray[i++] = item;
			for (String item : pictureNames)
				stringArray[i++] = item;
			// Start selection activity
			if (stringArray.length > 0) {
				// Same merge as the delete list, but the first entry is preselected and failures
				// are reported through AlertHelper.
				selectionMode = 1;
				showSelection("Select Files to Export", stringArray, stringArray[0], false);
			} else {
				AlertHelper.showMessage(activity, uiActivity,"No Surveys Found");
			}
		} catch (Exception e) {
			AlertHelper.showMessage(activity, uiActivity,"Error getting list of files");
			Log.e(logTag, "Export Files Exception: "+e.getMessage(),e);
		}
	}

	/**
	 * Registered in a field initializer, during construction and before the activity starts, as
	 * the Activity Result API requires. Each returned string is imported in order; an exception
	 * stops the imports that remain.
	 */
	public ActivityResultLauncher<Intent> selectionLauncher = registerForActivityResult(
			new DocumentPickerContract(),
			result -> {
				Log.d(logTag, "launcher result " + result);
				if (result != null) {
					Log.d(logTag, "launcher result.size " + result.size());
					try {
						for (String uri : result) {
							importSurvey(uri);
							Log.d(logTag, "Document URI: " + uri);
						}
					} catch (Exception ignored) {
					}
				}
			});

	/**
	 * Set when the reopen prompt or the keep-pictures prompt is queued, and read when its answer
	 * arrives.
	 */
	public String selectedSurvey = null;
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        try {
			switch(item.getItemId()) {
				case R.id.menu_Exit :
					String message = getResources().getString(R.string.sure_exit);
					// pendingAction tells the result handling which confirmation is being
					// answered.
					pendingAction = 1;
					AlertHelper.showConfirm(activity, uiActivity, message, CommonLabels.okLabel, CommonLabels.cancelLabel);
					result = true;
					break;
				case R.id.menu_ProductInfo :
					try {
						about.showInformation(appName, FileHelper.productInfo(activity));
					} catch (Exception e) {
						Log.e("y", "SIA ERROR - " + e.getMessage());
					}
					break;
				case R.id.menu_Renew :
				case R.id.menu_Update:
					if (item.getItemId() == R.id.menu_Renew) {
						// Renew runs MainTask 4 once location permission is granted; Update goes
						// through checkLocationPermission(true).
						locationPermission.onGranted = new MainTask(this, 4);
						locationPermission.requestFor("Location permission is required to access network connection. " +
								"Please grant permission before checking for updates.");
					} else
						checkLocationPermission(true);
					result = true;
					break;
				case R.id.menu_Unregister :
					message = getResources().getString(R.string.sure_unreg);
					pendingAction = 8;
					AlertHelper.showConfirm(activity, uiActivity, message, CommonLabels.okLabel, CommonLabels.cancelLabel);
					result = true;
					break;
				case R.id.menu_Reconnect:
					// Any active session is dropped first, so the permission check and scan start
					// from a disconnected state.
					if (DeviceManager.isReading())
						DeviceManager.disconnect();
					checkBluetoothPermissions();
					result = true;
					break;
				case R.id.menu_Disconnect:
					if (DeviceManager.isReading()) {
						DeviceManager.disconnect();
					} else {
						String errorMessage = getString(R.string.deviceNotConnected, "Acme Instruments");
						AlertHelper.showMessage(activity, uiActivity, errorMessage);
					}
					result = true;
					break;
				case R.id.menu_Open :
					Log.d(logTag, "showOpenSurveySelectionActivity");
					// Show a list of survey files for selection
					String[] stringArray = viewModel.listSurveyNames();

					// Opening uses radio mode, so only one survey can be picked, and the first is
					// preselected.
					if (stringArray.length > 0) {
						selectionMode = 0;
						showSelection("Select Survey to Open", stringArray, stringArray[0], true);
					} else {
						AlertHelper.showMessage(activity, uiActivity, "No Surveys Found");
					}
					result = true;
					break;
				case R.id.menu_Export:
					showExportSelection();
					result = true;
					break;
				case R.id.menu_Delete:
					showDeleteSelection();
					result = true;
					break;
				case R.id.menu_Close:
					closeSurvey();
					result = true;
					break;
				case R.id.menu_Voltmeter:
					showFragment(0);
					// When autoHideTable is set, each switch to a full-screen fragment also hides
					// the site table.
					if (viewModel.autoHideTable) {
						setTableVisible(false);
					}
					result = true;
					break;
				case R.id.menu_Waveform:
					// Index 3, not 4, so the table toggle stays visible and showReading queues
					// chart samples while recording.
					showFragment(3);
					if (viewModel.autoHideTable)
						setTableVisible(false);
					result = true;
					break;
				case R.id.menu_WaveformRecorder:
					startActivity(new Intent(this, WaveformActivity.class));
					result = true;
					break;
				case R.id.menu_AppSurveySettings:
					showFragment(1);
					if (viewModel.autoHideTable)
						setTableVisible(false);
					result = true;
					break;
				default:
					// Items not listed here go to the base class, which decides the return value.
					result = super.onOptionsItemSelected(item);
			}
        } catch (Exception ignored) { }
		return result;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// handleResult gets the first chance; the switch runs only for results it does not
			// consume.
			if (!handleResult(requestCode, resultCode, data)) {
				switch (requestCode) {
					case 51:
						if (resultCode == Activity.RESULT_OK && data != null &&
								data.getBooleanExtra("Action", false)) {
							// Action 101 has no handler; the exception is logged below
							if (pendingAction == 101) {
								throw new NullPointerException();
							}
							// For 102 the survey is the one stored when the prompt was queued, not
							// whatever is last when the answer comes.
							if (pendingAction == 102) {
								importSurvey(selectedSurvey);
							}
						}
						// Reached for every request 51 that gets this far, so a later prompt never
						// sees a stale action.
						pendingAction = 0;
						break;
					case 50:
						Log.d("OAR", "REQUEST_CODE_SELECTION. mSelecting = " + selectionMode);
						if (resultCode == Activity.RESULT_OK && data != null) {
							String[] selections = data.getStringArrayExtra("Selections");
							if (selections == null)
								break;
							if (selectionMode == 0) {
								// Open mode uses only the first selection, matching the
								// single-choice radio list.
								importSurvey(selections[0]);
							} else if (selectionMode == 1) {
								// Export and delete run as tasks given the whole selection array.
								new ExportFilesTask(this, this, selections).execute();
							} else if (selectionMode == 2) {
								new DeleteFilesTask(this, selections).execute();
							}
						}
						break;
					default:
						super.onActivityResult(requestCode, resultCode, data);
						break;
				}
			}
		} catch (Exception ex) {
			Log.e(logTag, "OAR ERROR (" + requestCode + ") - " + ex.getMessage(), ex);
		}
	}

    @Override
	public final void onReadingsStarted() {
		markLocationReady();
    }

	@Override
	public final void onReadingsDone() {
		markLocationReady();
	}

	/**
	 * Acts once: after hasLocation is true it returns at once. It fires only while a survey is
	 * loaded and the site fragment (index 2) is shown, and then posts UiUpdateTask 1.
	 */
	public final void markLocationReady() {
		if (hasLocation) return;
		if (viewModel.survey != null && viewModel.shownFragment == 2) {
			hasLocation = true;
			runOnUiThread(new UiUpdateTask(this, 1));
		}
	}

	@Override
	public final void onReadingReceived(MeasurementResult result) {
		// Stored before posting, because readingUpdater reads the reading from the view model, not
		// from this call.
		viewModel.lastSnapshot = result;
		runOnUiThread(readingUpdater);
	}

	@Override
	public final void onBatteryLevel(int level) {
		// A new BatteryUpdater for each level, since each carries its own value to the UI thread.
		runOnUiThread(new BatteryUpdater(TSSActivity.this, level, 3));
	}

	@Override
	public final void onConnectionLost() {
	}

	@Override
	public final void onLocationUpdate(Location fix) {
		lastLocation = fix;
		// The fix is copied into the view model only while a survey is loaded; the icon update
		// below runs either way.
		if (viewModel.survey != null) {
			GpsFix sessionGps = viewModel.currentFix;
			sessionGps.latitude = fix.getLatitude();
			sessionGps.longitude = fix.getLongitude();
			sessionGps.altitude = fix.getAltitude();
			sessionGps.time = fix.getTime();
			sessionGps.satellites = fix.getExtras().getInt("satellites", 0);
			// Missing extras fall back to 0 satellites, PDOP 99.9 and quality 0.
			sessionGps.pdop = fix.getExtras().getDouble("PDOP", 99.9);
			sessionGps.quality = fix.getExtras().getInt("Quality", 0);
			sessionGps.fixType = fix.getExtras().getString("FixType");
			if (fix.getProvider() != null) {
				// A named provider that matches none of the first four source names gets 1. If
				// several match, the last matching index is kept. Example: a provider equal to
				// sourceNames[2] gives 2. A null provider gives 0.
				sessionGps.provider = 1;
				for (int i = 0; i < 4; ++i) {
					if (CommonLabels.sourceNames[i].equals(fix.getProvider()))
						sessionGps.provider = i;
				}
			}
			else
				sessionGps.provider = 0;
			// The site fragment is redrawn only while it is the fragment shown.
			if (viewModel.shownFragment == 2)
				runOnUiThread(new UiUpdateTask(this, 2));
		}
		lastLocation = fix;
		hasLocation = true;
		// Posted for every fix, with or without a survey, after hasLocation is set.
		runOnUiThread(locationUpdater);
	}
	public final ReadingTask locationUpdater = new ReadingTask(this, 1);

	public static void postMessage(String message, boolean longToast) {
		// Read once into a local, so a clearLicenseState on another thread between the check and
		// the call cannot null it.
		Activity activity = current;
		if (activity != null) {
			activity.runOnUiThread(new ToastOrCloseTask(message, longToast, 0));
		}
	}

	/**
	 * Same as postMessage; it only passes both arguments through.
	 */
	public static void showStatus(String message, boolean longToast) {
		postMessage(message, longToast);
	}

	@Override
	public final void onConnectionResult(String message, boolean connected) {
		Log.d("DATest", "InstallWizardActivity.onConnectionResult() called.");
		runOnUiThread(new ConnectionNotifier(this, message, connected, 0));
		// Only a successful connection clears the loading flag; a failed one leaves it as it was.
		if (connected)
			viewModel.loading = false;
	}

	public final void updateStatusIcons(String productType) {
		View vtImage = findViewById(R.id.imageVT);
		int visibility = View.INVISIBLE;
		// Both device icons are hidden first, so only the icon chosen below becomes visible.
		vtImage.setVisibility(View.INVISIBLE);
		findViewById(R.id.imageBT).setVisibility(View.INVISIBLE);
		// Types for which isVaderType or isIbtvmType is true use the imageBT view with the
		// matching drawable; VoltTab types use imageVT. Every other type leaves visibility
		// INVISIBLE.
		if (!DeviceManager.isVaderType(productType) && !DeviceManager.isIbtvmType(productType)) {
			if (DeviceManager.isVoltTabType(productType)) {
				btImage = (ImageView) findViewById(R.id.imageVT);
				btImage.setVisibility(View.VISIBLE);
				visibility = View.VISIBLE;
			}
		} else {
			btImage = (ImageView) findViewById(R.id.imageBT);
			btImage.setImageResource(DeviceManager.isVaderType(productType) ? R.drawable.vader : R.drawable.ibtvm);
			visibility = View.VISIBLE;
		}
		// btImage still holds whichever view it was last set to, and the battery views follow the
		// same visibility.
		btImage.setVisibility(visibility);
		batteryImage.setVisibility(visibility);
		batteryText.setVisibility(visibility);
		// A null type also hides the GPS icon; a known type leaves it as it is.
		if (productType == null)
			hideGpsIcon();
	}

	public final void hideGpsIcon() {
		gpsImage.setVisibility(View.INVISIBLE);
	}

	public final void setupSiteList(boolean newAdapter) {
		// Returns without touching the list while there is no survey or site list, so siteAdapter
		// can stay null.
		if (viewModel == null) return;
		Survey survey = viewModel.survey;
		if (survey == null) return;
		ArrayList<SurveySite> allSites = survey.sites;
		if (allSites == null) return;

		// true forces a new PointAdapter, for example for a newly opened survey; it is kept in the
		// view model so recreation can reuse it.
		if (newAdapter || viewModel.adapter == null) {
			viewModel.adapter = new PointAdapter(this, allSites);
		}
		siteAdapter = viewModel.adapter;
		siteList.setAdapter(siteAdapter);
		// Only a new adapter forces the table visible; reuse keeps the stored visibility.
		if (newAdapter) {
			setTableVisible(true);
		}
	}

	public final void setTableVisible(boolean show) {
		if (show) {
			siteList.setVisibility(View.VISIBLE);
			// "<" shows while the table is visible and ">" while it is hidden. The state is kept
			// in viewModel.tableVisible.
			toggleButton.setText("<");
		} else {
			// GONE removes the list from layout, so the fragment area gets the freed width.
			siteList.setVisibility(View.GONE);
			toggleButton.setText(">");
		}
		viewModel.tableVisible = show;
	}

	public final void closeSurvey() {
		// Shows a message when no survey is open; otherwise the close runs as a task keyed by the
		// survey's name.
		if (!viewModel.isSurveyOpen()) {
			AlertHelper.showMessage(this, this, "No Survey is Open");
			return;
		}
		new CloseSurveyTask(this, this, viewModel.survey.surveyName).execute();
	}

	public final void openSurvey(String name) {
		importSurvey(name);
	}

	public final void importSurvey(String filePath) {
		// The file counts as newer only when its time is strictly greater; equal times skip the
		// picture check. Example: file 2000 and database 1000 gives true.
		boolean fileIsNewer = viewModel.getSurveyModifiedTime(filePath) >
				SurveyDatabase.getLastModified(filePath);
		boolean hasPictures = false;
		if (fileIsNewer) {
			SurveyDatabase db = new SurveyDatabase();
			db.openWritableDatabase();
			Cursor cursor = null;
			//Checks for at least one picture
			try {
				// LIMIT 1 is enough because moveToFirst only needs to know whether any picture
				// exists for a site of the survey whose SurveyName equals filePath.
				String sql = "Select rowid From Pictures Where SiteID in " +
						"(Select rowid From Sites Where SurveyRowID =  (Select rowid From Surveys Where SurveyName = ?)) Limit 1;";
				cursor = db.db.rawQuery(sql, new String[]{filePath});
				hasPictures = cursor.moveToFirst();
			} catch (Exception ignored) { //Error reading file
			} finally {
				try {
					cursor.close();
				} catch (Exception ignored) {
				}
			}
		}
		// With existing pictures the open waits for the 104 prompt and the path is kept in
		// selectedSurvey; otherwise OpenSurveyTask starts at once.
		if (hasPictures) {
			selectedSurvey = filePath;
			String message = "Survey \"" + filePath + "\" is being updated with data from file. " +
					"Do you want to keep existing pictures for this survey?";
			enqueueMessage(0, AlertHelper.messageIntent(this, message,
					104, "Keep", "Delete"));
		} else {
			OpenSurveyTask openSurvey = new OpenSurveyTask(this, this, filePath, false);
			openSurvey.execute();
		}
	}

	public final void goToNearestSite() {
		// Select nearest if enabled, or select next entry
		boolean selectNearest = viewModel.selectNearestSite;
		SurveySite sel = null;
		// When the fix is missing, the current site's stored location is used for the distance
		// search.
		if (selectNearest) {
			GpsFix here = viewModel.getCurrentFix();
			if (here == null)
				here = viewModel.currentPoint.location;
			if (here != null) {
				double bestDist = Double.POSITIVE_INFINITY;
				try {
					int currentId = viewModel.currentPoint.siteId;
					for (SurveySite s : siteAdapter.items) {
						// Candidates skip null rows, sites with no undone items, the current site
						// and sites without a location; the smallest distanceTo wins, and on a tie
						// the first seen stays.
						if (s == null || s.undoneCount == 0) continue;
						if (s.siteId == currentId) continue; // Skip current point
						GpsFix there = s.location;
						if (there == null) continue;
						double dist = here.distanceTo(there);
						if (sel == null || dist < bestDist) {
							bestDist = dist;
							sel = s;
						}
					}
					Log.d("NearestTest", "dist = " + bestDist +
							"\nHere: " + here.latitude + ", " + here.longitude +
							"\nThere: " + sel.location.latitude + ", " + sel.location.longitude);
				} catch (Exception ex) {
					Log.e(logTag, "findNearestSite() Exception: " + ex.getMessage(), ex);
				}
			} else
				Toast.makeText(this, "Could not determine current location", Toast.LENGTH_SHORT).show();
		}
		if (sel != null) {
			selectSite(sel);
			return;
		}

		// Select the first site after the current one, or the first site if none follows
		int nextIndex = 0;
		int currentId = viewModel.currentPoint.siteId;
		if (siteAdapter.items.size() != 0) {
			for (int i = 0; i < siteAdapter.items.size(); ++i) {
				if (siteAdapter.items.get(i).siteId > currentId) {
					nextIndex = i;
					break;
				}
			}
		} else
			nextIndex = -1;
		if (nextIndex < 0 || nextIndex > (siteAdapter.getItemCount() - 1)) {
			return;
		}
		sel = siteAdapter.items.get(nextIndex);
		selectSite(sel);
	}

	public final void selectSite(SurveySite site) {
		int idx = siteAdapter.selectedIndex;
		// indexOf returns -1 when the site is not a row of the adapter. Both the old and the new
		// rows are notified so each redraws its highlight.
		siteAdapter.selectedIndex = siteAdapter.items.indexOf(site);
		siteAdapter.notifyItemChanged(idx);
		siteAdapter.notifyItemChanged(siteAdapter.selectedIndex);
		if (siteAdapter.selectedIndex != -1) {
			SurveySite selected = null;
			try {
				selected = siteAdapter.items.get(siteAdapter.selectedIndex);
			} catch (Exception ignored) {}
			Survey survey = viewModel.survey;
			if (survey != null) {
				ArrayList<SurveySite> sites = survey.sites;
				// currentPoint changes only when the site belongs to the open survey's site list.
				if (sites != null && sites.contains(selected))
					viewModel.currentPoint = selected;
			}
		}
		// When the site fragment is already shown it is rebound in place; otherwise showing it
		// displays the new site.
		if (viewModel.shownFragment == 2) {
			surveyFragment.bindSite(true);
		} else
			showFragment(2);
	}
}
