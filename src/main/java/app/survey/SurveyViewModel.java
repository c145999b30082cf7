/*
 * Holds the main screen's survey session and device settings, and moves survey data between .svyx
 * files in the data folder, the database and DeviceManager. Opening a survey reimports its file
 * only when the file is newer than the database record, then always loads the survey from the
 * database. Closing writes the survey back to its file before clearing the session. Setters update
 * the open survey, save the changed columns and push values to the device. Preference flags are
 * read once in the constructor, so later preference changes do not reach an existing instance.
 */
package app.survey;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.mcmiller.sitesurvey.R;
import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.pelsavik.android.tss.TSSActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.GpsFix;
import app.data.Prompt;
import app.data.Reading;
import app.data.SensorConfig;
import app.data.SurveySite;
import app.data.Survey;
import app.database.SurveyDatabase;
import app.device.BaseScreen;
import app.device.DeviceManager;
import app.math.MeasurementResult;
import app.math.MeterSettings;
import util.FileHelper;

/**
 * State of the main screen that outlives the activity: the open survey with its selected site and
 * prompt, the live sensor config, the last reading and fix, and the settings flags read from the
 * preferences. TSSActivity gets it through ViewModelProvider and hands it to its fragments.
 */
public class SurveyViewModel extends BaseScreen {

	/** Waveform spinner choices (SpinnerSelectListener). */
	public static final class WaveSettings {
		public int rate, range;
	}

	public Survey survey = null;
	public boolean surveyOpen = false;
	public boolean useDatabase = false;
	/** The selected site. */
	public SurveySite currentPoint = null;
	/** The selected prompt. */
	public Prompt currentPrompt = null;
	/** The live sensor config shown by the voltmeter and waveform fragments. */
	public SensorConfig unitSettings = new SensorConfig();
	public MeasurementResult lastSnapshot = null;
	public final GpsFix currentFix = new GpsFix();
	/**
	 * Reset to null on every openSurvey.
	 */
	public PointAdapter adapter = null;
	/**
	 * Emptied by reconcileSurveys after every pass, whatever the outcome.
	 */
	public ArrayList<String> pendingNames = null;
	public final WaveSettings settings = new WaveSettings();

	/** Index last passed to TSSActivity.showFragment. */
	public int shownFragment = 0;
	/** true while the site table is visible. */
	public boolean tableVisible = true;
	public String deviceLabel = null;
	/** Manual entry mode: no meter connected. */
	public boolean loading = false;
	public boolean saving = false;
	/** Pictures are stored as JPEG when set, else PNG. */
	public boolean saveJpeg = false;
	public boolean autoAdvance = false;

	/** pref50213: show incomplete sites only. */
	public boolean incompleteSitesOnly;
	/** pref50214: go to the nearest site. */
	public boolean selectNearestSite;
	/** pref50215: hide the table when a fragment is picked from the menu. */
	public boolean autoHideTable;
	/** pref50216: proximity check before logging. */
	public boolean checkProximity;
	/** pref50217: proximity fence index. */
	public int proximityFence;
	/** pref50219: next prompt, 0 ask, 1 go. */
	public int nextPromptChoice;
	/** pref50218: metric units. */
	public boolean metricUnits;
	/** pref50220: keep the replaced reading as As-Found. */
	public boolean enableAsFound;

	/** Posts refreshSiteList after the survey's sites changed (SiteClonerFragment). */
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Refers to a static method, so posting it captures no activity instance.
	 */
	public final Runnable refreshSiteList = TSSActivity::refreshSiteList;

	public SurveyViewModel() {
		// Missing keys read as false or 0, so a fresh install starts with every option off and
		// with fence index and prompt choice 0.
		incompleteSitesOnly = app.prefs.PrefStore.getBoolean("pref50213");
		selectNearestSite = app.prefs.PrefStore.getBoolean("pref50214");
		autoHideTable = app.prefs.PrefStore.getBoolean("pref50215");
		checkProximity = app.prefs.PrefStore.getBoolean("pref50216");
		proximityFence = app.prefs.PrefStore.getInt("pref50217");
		metricUnits = app.prefs.PrefStore.getBoolean("pref50218");
		nextPromptChoice = app.prefs.PrefStore.getInt("pref50219");
		enableAsFound = app.prefs.PrefStore.getBoolean("pref50220");
	}

	/**
	 * The folder name comes from the dataFolder string resource, and every survey path is built
	 * from it.
	 */
	public static String dataFolder() {
		return MyApplication.getResString(R.string.dataFolder);
	}

	public final boolean isSurveyOpen() {
		return surveyOpen;
	}

	/** Manual entry is forced while a reading is saved or no meter is used. */
	public final boolean isBusy() {
		return saving || loading;
	}

	/** Names of the survey files (.svyx) in the data folder, sorted. */
	public final String[] listSurveyNames() {
		ArrayList<String> names = new ArrayList<>();
		// listFiles returns null when the folder is missing or unreadable, which gives an empty
		// list.
		File[] files = new File(FileHelper.buildPath(dataFolder(), "", "")).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				// endsWith is case-sensitive. The five-character extension is removed, so
				// Site1.svyx gives Site1.
				if (name.endsWith(".svyx"))
					names.add(name.substring(0, name.length() - 5));
			}
		}
		String[] result = names.toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}

	public final long getSurveyModifiedTime(String name) {
		// File.lastModified returns 0 for a missing file.
		return new File(FileHelper.buildPath(dataFolder(), name, ".svyx")).lastModified();
	}

	/** The survey most recently changed in the database whose file still exists, or null. */
	public final String getLastSurveyName() {
		List<String> files = Arrays.asList(listSurveyNames());
		SurveyDatabase db = new SurveyDatabase();
		Cursor cursor = null;
		try {
			db.openWritableDatabase();
			// Newest first, so the first name that also has a file on disk is the result.
			cursor = db.db.query("Surveys", new String[]{"SurveyName"}, null, null, null, null,
					"LastModified DESC");
			while (cursor.moveToNext()) {
				if (files.contains(cursor.getString(0)))
					return cursor.getString(0);
			}
		} catch (Exception ignored) {
		} finally {
			// The finally block also runs after the early return, so the cursor and database are
			// closed on every path.
			if (cursor != null) cursor.close();
			db.close();
		}
		// Reached when no name matches or the query fails.
		return null;
	}

	/**
	 * Loads a newer survey file into the database first, then opens the survey from the database.
	 * When a newer file is loaded without keepPictures, the stored pictures of its sites are deleted.
	 */
	public final void openSurvey(String name, boolean keepPictures) {
		// Reimports only when the file is newer than the database timestamp; otherwise the
		// database copy is used as it is.
		if (getSurveyModifiedTime(name) > SurveyDatabase.getLastModified(name)) {
			if (!keepPictures) {
				// The stored survey's sites give the row ids whose pictures are removed before the
				// file is parsed.
				Survey stored = SurveyDatabase.loadSurveyByName(name);
				SurveyDatabase db = new SurveyDatabase();
				db.openWritableDatabase();
				for (SurveySite site : stored.sites)
					SurveyDatabase.deletePictures(site.rowId, db);
				db.close();
			}
			// The parser is a shared static on SurveyXmlCodec, so it must be set up and placed on
			// the root tag before parseSurveyDocument reads it.
			try (FileInputStream in = new FileInputStream(FileHelper.buildPath(dataFolder(), name, ".svyx"))) {
				SurveyXmlCodec.parser = Xml.newPullParser();
				SurveyXmlCodec.parser.setInput(in, null);
				SurveyXmlCodec.parser.nextTag();
				SurveyXmlCodec.parseSurveyDocument(name, keepPictures);
			} catch (Exception e) {
				// A read failure is only logged, and the method goes on to open whatever the
				// database holds.
				Log.e("SurveyViewModel", "Cannot read survey file " + name, e);
			}
		}
		Survey opened = SurveyDatabase.loadSurveyByName(name);
		// A rowId of -1 leaves the current session untouched.
		if (opened.rowId == -1)
			return;
		survey = opened;
		surveyOpen = true;
		// The survey's AC rate is the meter's mode, which Settings shows.
		DeviceManager.applySettings(-1, opened.acRate);
		useDatabase = true;
		adapter = null;
		currentPrompt = null;
		// currentSiteIdx is clamped into range: with 4 sites, -2 gives site 0 and 9 gives site 3.
		// An empty survey selects no site.
		currentPoint = opened.sites.isEmpty() ? null
				: opened.sites.get(Math.min(Math.max(opened.currentSiteIdx, 0), opened.sites.size() - 1));
	}

	/** Writes the open survey to its file and forgets it; false when the file cannot be written. */
	public final boolean closeSurvey() {
		if (survey == null)
			return false;
		// After a failed save the survey stays open and the session is unchanged, so the caller
		// can try again.
		if (!SurveyXmlCodec.saveSurvey(survey))
			return false;
		survey = null;
		surveyOpen = false;
		useDatabase = false;
		currentPoint = null;
		currentPrompt = null;
		return true;
	}

	/**
	 * Handles the surveys in pendingNames, whose files are missing: deletes them from the database
	 * in deleteMode, otherwise writes their files again from the database.
	 */
	public final boolean reconcileSurveys(boolean deleteMode) {
		boolean ok = true;
		// No pending list counts as success.
		if (pendingNames == null)
			return true;
		for (String name : pendingNames) {
			// The &= keeps the loop going after a failure, so every name is tried and any single
			// failure makes the result false.
			if (deleteMode)
				ok &= SurveyDatabase.deleteSurveyByName(name) > 0;
			else
				ok &= SurveyXmlCodec.saveSurvey(SurveyDatabase.loadSurveyByName(name));
		}
		// Cleared even when some entries failed.
		pendingNames.clear();
		return ok;
	}

	/**
	 * Ranges 8 to 10 get the VAC labels. Ranges 0 and 1 always get mV, and other ranges get mV
	 * only with milli set: range 5 gives V, or mV with milli.
	 */
	public static String unitLabel(int range, boolean milli) {
		if (range == 8 || range == 9 || range == 10)
			return milli ? " mVAC" : " VAC";
		return (range == 0 || range == 1 || milli) ? " mV" : " V";
	}

	/**
	 * Text of a reading: the primary line holds the (on) value, the secondary line the off value of
	 * an on/off mode, or null when the mode has no second value.
	 */
	public final String describeState(boolean primary, MeasurementResult reading) {
		// Rate levels 1 to 3 are on/off modes with a second value.
		int level = DeviceManager.getRateLevel();
		boolean onOff = level == 1 || level == 2 || level == 3;
		if (!primary && !onOff)
			return null;
		boolean milli = unitSettings != null && unitSettings.displayMillis;
		double value = primary ? reading.measuredValue : reading.secondaryValue;
		// A reading carries the meter's range index in range.
		String text = MeterSettings.formatValue(value, reading.range, milli);
		// Empty and over-range texts are returned without a unit or an On/Off prefix.
		if (text.isEmpty() || MeterSettings.isOverRange(value))
			return text;
		text += unitLabel(reading.range, milli);
		// Only on/off modes get the On: or Off: prefix.
		return onOff ? (primary ? "On: " : "Off: ") + text : text;
	}

	/** Text of a logged value; prior readings came from the file and are shown as stored. */
	public final String formatReading(double value, SensorConfig config, int range, boolean prior) {
		// Millivolt display applies only to values that are not prior and whose config asks for
		// it.
		boolean milli = !prior && config != null && config.displayMillis;
		String text = MeterSettings.formatValue(value, range, milli);
		return text.isEmpty() ? text : text + unitLabel(range, milli);
	}

	/**
	 * A copy of the current fix, or null before the first location update: location updates change
	 * currentFix in place, and a reading keeps the fix it was given.
	 */
	public final GpsFix getCurrentFix() {
		// A time of 0 means no location update has written the fix yet.
		if (currentFix.time == 0)
			return null;
		GpsFix copy = new GpsFix();
		copy.altitude = currentFix.altitude;
		copy.latitude = currentFix.latitude;
		copy.longitude = currentFix.longitude;
		copy.satellites = currentFix.satellites;
		copy.pdop = currentFix.pdop;
		copy.quality = currentFix.quality;
		copy.provider = currentFix.provider;
		copy.time = currentFix.time;
		copy.fixType = currentFix.fixType;
		return copy;
	}

	/** GPS source of the open survey: 0 none, 1 phone, 2 iBTVM, 3 VoltTab. */
	public final int gpsStatus() {
		return survey == null ? 0 : survey.gpsProvider;
	}

	/**
	 * Returns the same value as gpsStatus.
	 */
	public final int getSurveyState() {
		return gpsStatus();
	}

	/** Makes config the live config and sends its range and style to the device. */
	public final void selectUnit(SensorConfig config) {
		unitSettings = config;
		DeviceManager.applySettings(config.voltageRange, -1);
		DeviceManager.setRateLevel(getRateCode(config.style));
	}

	/** Style index (MeterSettings.modesShort) to the device rate level (MeterSettings.meterModes). */
	public final int getRateCode(int style) {
		// Only style 3 is remapped, to level 5; every other style is used unchanged.
		return style == 3 ? 5 : style;
	}

	public final void setCycleTimings(int onTime, int offTime, int onDelay, int offDelay) {
		// Without a survey the timings only go to the device.
		if (survey != null) {
			survey.onMillis = onTime;
			survey.offMillis = offTime;
			survey.onDelay = onDelay;
			survey.offDelay = offDelay;
			// Only an open survey is written to the database, and only its four cycle columns.
			if (surveyOpen) {
				SurveyDatabase db = new SurveyDatabase();
				db.openWritableDatabase();
				SurveyDatabase.updateSurveyFields(survey, new String[]{"OnCycle", "OffCycle", "OnDelay", "OffDelay"}, db);
				db.close();
			}
		}
		// Sent to the device whether or not a survey is loaded.
		DeviceManager.setCycleTimes(onTime, offTime, onDelay, offDelay);
	}

	/** The cycle-start toggle: on means the cycle starts with the off phase. */
	public final void setCycleEnabled(boolean on) {
		// Auto-range is the inverse of the toggle and changes even when no survey is loaded.
		DeviceManager.getInstance().settings.autoRange = !on;
		if (survey != null) {
			survey.cycleStartOff = on;
			if (surveyOpen)
				SurveyDatabase.updateSurveyField(survey, "CycleStartOff");
		}
	}

	/** Removes a reading from the selected prompt and from the database; null does nothing. */
	public final void deleteReading(Reading reading) {
		if (reading == null)
			return;
		// The reading is detached from whichever of the prompt's three slots holds that same
		// object; the match is by identity.
		if (currentPrompt != null) {
			if (currentPrompt.firstReading == reading) currentPrompt.firstReading = null;
			if (currentPrompt.secondReading == reading) currentPrompt.secondReading = null;
			if (currentPrompt.laterReading == reading) currentPrompt.laterReading = null;
		}
		// The database delete runs even when no prompt is selected.
		SurveyDatabase db = new SurveyDatabase();
		db.openWritableDatabase();
		SurveyDatabase.deleteReading(reading, db);
		db.close();
	}

	public static int gcd(int a, int b) {
		// Euclid's algorithm: gcd(12, 18) goes to gcd(18, 12), gcd(12, 6) and gcd(6, 0), then
		// returns 6. The absolute value makes (-12, 18) give 6 too.
		return b == 0 ? Math.abs(a) : gcd(b, a % b);
	}

	/** Splits a shunt multiplier (A/V) into whole amps and millivolts: 1000 gives {1, 1}. */
	public static int[] toFraction(double multiplier) {
		// Tries 1 to 1000 mV and returns the first that gives a whole amp count of at least 1: 50
		// gives 1 A at 20 mV, and 2.5 gives 1 A at 400 mV.
		for (int mv = 1; mv <= 1000; ++mv) {
			double amps = multiplier * mv / 1000.0;
			if (amps >= 1 && Math.abs(amps - Math.rint(amps)) < 1e-6)
				return new int[]{(int) Math.rint(amps), mv};
		}
		// Used when no millivolt value up to 1000 gives a whole amp count of at least 1.
		return new int[]{(int) Math.round(multiplier), 1000};
	}
}
