/*
 * Holds one survey's settings and its list of sites, built with defaults, from a database cursor
 * row, or from a JSON object. The JSON constructor first runs the no-argument constructor, then
 * overwrites each field only when its key reads without error, so a missing or wrongly typed key
 * leaves the default in place. The cursor constructor does not run the no-argument constructor, so
 * fields without a usable column keep their field initializer values instead. addSite refreshes a
 * site's counts before appending it, and sortSites reorders the list and renumbers site ids from
 * 1.
 */
package app.data;

import android.database.Cursor;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Survey{
	//----------------------------------
	// Persistent fields
	//----------------------------------

	public int rowId = -1;
	public int surveyId;
	public String surveyName;
	public String techName = "Unknown";
	public String guid = null;
	public String databaseId = null;
	public String briefcaseTime = null;
	public boolean interruption;
	public int gpsProvider = 2;
	public boolean gpsRequired = false;
	public int minPdop;
	public int minAccuracy;
	public int acRate = 0;
	/**
	 * The default cycle is 700 on and 300 off. These are loaded from the OnCycle and OffCycle
	 * columns or the onmillis and offmillis JSON keys.
	 */
	public int onMillis = 700;
	public int offMillis = 300;
	public int onDelay = 150;
	public int offDelay = 150;
	public boolean useGpsSync = false;
	/**
	 * The initializer takes the current moment. The no-argument constructor then truncates it to
	 * midnight, while the cursor constructor has no column for it and keeps the full current time.
	 */
	public Date cycleStartTime = new Date();
	public boolean cycleStartOff = false;
	public int predomSampleTime = 1000;
	public String atmosConditions = null;
	public String atmosCorrosions = null;
	public String atmosCoatings = null;
	public String voltmeter = null;
	public boolean allowCloning = false;
	public boolean allowAsFound = true;
	public boolean json = false;

	// Survey display options
    public boolean selectShuntUnits;
    public boolean editAsDisplayed;
    public boolean toggleAsDisplayed;
    public int shuntUnits;
	
	// System fields
	public int currentSiteIdx = 0;

	// List of Sites
	public final ArrayList<SurveySite> sites = new ArrayList<>();

	//----------------------------------
	// Constructors
	//----------------------------------
	
	public Survey() {
		// Initialize persistent fields
		this.rowId = -1;
		this.surveyId = -1;
		this.surveyName = "";
		this.techName = "Unknown";
		this.guid = null;
		this.databaseId = null;
		this.briefcaseTime = null;
		// This value is true only on this path. A cursor-built survey without a usable
		// Interruption column keeps the initializer's false.
		this.interruption = true;
		this.gpsProvider = 2;
		this.gpsRequired = false;
		// These values apply only to the no-argument and JSON paths. The cursor path leaves
		// minPdop and minAccuracy at 0 unless the MinPDOP and MinAccuracy columns supply them.
		this.minPdop = 5;
		this.minAccuracy = 10;
		this.acRate = 0;
		this.onMillis = 700;
		this.offMillis = 300;
		this.onDelay = 150;
		this.offDelay = 150;
		this.useGpsSync = false;
		this.cycleStartTime = new Date();
		this.cycleStartOff = false;
		this.predomSampleTime = 1000;
		this.atmosConditions = null;
		this.atmosCorrosions = null;
		this.atmosCoatings = null;
		this.voltmeter = null;
		this.allowCloning = false;
		this.allowAsFound = true;
		this.json = false;

		this.editAsDisplayed = false;
		this.toggleAsDisplayed = true;
		this.shuntUnits = 0;
		this.selectShuntUnits = true;
		
		// Initialize system fields
		this.currentSiteIdx = 0;
		
		// Truncate the cycle start time to the start of the day
		this.cycleStartTime = new Date(this.cycleStartTime.getYear(), this.cycleStartTime.getMonth(), this.cycleStartTime.getDate());
	}

	/**
	 * Uses the same two-step mapping as SiteNote: column name to field number, then field number
	 * to field. SQL NULL columns are skipped entirely, so their fields keep initializer values.
	 * Each column is read in its own try, so one failing read leaves only that field unchanged and
	 * the remaining columns still load.
	 */
	public Survey(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			if (!c.isNull(i)) {  // Skip null columns
				String colName = c.getColumnName(i);
				int fieldId = -1;
				try {
					switch (colName) {
						case "rowid":
							fieldId = 0;
							break;
						case "SurveyID":
							fieldId = 1;
							break;
						case "SurveyName":
							fieldId = 2;
							break;
						case "TechName":
							fieldId = 3;
							break;
						case "GUID":
							fieldId = 4;
							break;
						case "databaseID":
							fieldId = 5;
							break;
						case "BriefcaseTime":
							fieldId = 6;
							break;
						case "Interruption":
							fieldId = 7;
							break;
						case "ACRate":
							fieldId = 8;
							break;
						case "OnCycle":
							fieldId = 9;
							break;
						case "OnDelay":
							fieldId = 10;
							break;
						case "OffCycle":
							fieldId = 11;
							break;
						case "OffDelay":
							fieldId = 12;
							break;
						case "GpsSync":
							fieldId = 13;
							break;
						case "GpsProvider":
							fieldId = 14;
							break;
						case "LastModified":
							fieldId = 15;
							break;
						case "PredomSampleTime":
							fieldId = 16;
							break;
						case "MinPDOP":
							fieldId = 17;
							break;
						case "MinAccuracy":
							fieldId = 18;
							break;
						case "AtmosConditions":
							fieldId = 19;
							break;
						case "AtmosCorrosions":
							fieldId = 20;
							break;
						case "AtmosCoatings":
							fieldId = 21;
							break;
						case "CycleStartOff":
							fieldId = 22;
							break;
						case "CurrentSiteIdx":
							fieldId = 23;
							break;
						case "Voltmeter":
							fieldId = 24;
							break;
						case "AllowCloning":
							fieldId = 25;
							break;
						case "AllowAsFound":
							fieldId = 26;
							break;
						case "Json":
							fieldId = 27;
							break;
						case "EditAsDisplayed":
							fieldId = 28;
							break;
						case "ToggleAsDisplayed":
							fieldId = 29;
							break;
						case "ShuntUnits":
							fieldId = 30;
							break;
						case "SelectShuntUnits":
							fieldId = 31;
							break;
					}
				}
				catch (Exception ignored) { }

				// Cases are matched by number, so their order inside this switch has no effect.
				try {
					switch (fieldId) {
						case 0: // RowID
							this.rowId = c.getInt(i);
							break;
						case 1: // SurveyID
							this.surveyId = c.getInt(i);
							break;
						case 2: // SurveyName
							this.surveyName = c.getString(i);
							break;
						case 3: // TechName
							this.techName = c.getString(i);
							break;
						case 4: // GUID
							this.guid = c.getString(i);
							break;
						case 5: // DatabaseID
							this.databaseId = c.getString(i);
							break;
						case 6: // BriefcaseTime
							this.briefcaseTime = c.getString(i);
							break;
						case 7: // Interruption
							// Booleans are stored as integers, and only exactly 1 reads as true.
							// For example, 1 gives true, while 0, 2 or -1 all give false.
							this.interruption = c.getInt(i) == 1;
							break;
						case 8: // ACRate
							this.acRate = c.getInt(i);
							break;
						case 9: // OnCycle
							this.onMillis = c.getInt(i);
							break;
						case 10: // OnDelay
							this.onDelay = c.getInt(i);
							break;
						case 11: // OffCycle
							this.offMillis = c.getInt(i);
							break;
						case 12: // OffDelay
							this.offDelay = c.getInt(i);
							break;
						case 13: // UseGpsSync
							this.useGpsSync = c.getInt(i) == 1;
							break;
						case 14: // GpsProvider
							this.gpsProvider = c.getInt(i);
							break;
						case 15: // LastModifiedLong
							final long lastModifiedLong = c.getLong(i);
							break;
						case 22: // CycleStartOff
							this.cycleStartOff = c.getInt(i) == 1;
							break;
						case 16: // PredomSampleTime
							this.predomSampleTime = c.getInt(i);
							break;
						case 17: // MinPDOP
							this.minPdop = c.getInt(i);
							break;
						case 18: // MinAccuracy
							this.minAccuracy = c.getInt(i);
							break;
						case 19: // AtmosConditions
							this.atmosConditions = c.getString(i);
							break;
						case 20: // AtmosCorrosions
							this.atmosCorrosions = c.getString(i);
							break;
						case 21: // AtmosCoatings
							this.atmosCoatings = c.getString(i);
							break;

						case 23: // CurrentSiteIdx
							this.currentSiteIdx = c.getInt(i);
							break;
						case 24: // Voltmeter
							this.voltmeter = c.getString(i);
							break;
						case 27: // Json
							this.json = c.getInt(i) == 1;
							break;
						case 28: // EditAsDisplayed
							this.editAsDisplayed = c.getInt(i) == 1;
							break;
						case 29: // ToggleAsDisplayed
							this.toggleAsDisplayed = c.getInt(i) == 1;
							break;
						case 30: // ShuntUnits
							this.shuntUnits = c.getInt(i);
							break;
						case 31: // SelectShuntUnits
							this.selectShuntUnits = c.getInt(i) == 1;
							break;
						case 25: // AllowCloning
							this.allowCloning = c.getInt(i) == 1;
							break;
						case 26: // AllowAsFound
							this.allowAsFound = c.getInt(i) == 1;
							break;
					}
				}
				catch (Exception ignored) { }
			}
		}
	}

	/**
	 * All settings are expected nested under a "survey" key. If that object is missing, only the
	 * outer catch runs, leaving every default from this() and an empty site list.
	 */
	public Survey(JSONObject jsonObject) {
		this();
		try {
			JSONObject survey = jsonObject.getJSONObject("survey");

			// Each key has its own try, so a missing or wrongly typed key logs one debug line and
			// the field keeps its default.
			try { this.surveyId = survey.getInt("id"); } catch (Exception e) { Log.d("Survey()", "Error getting id"); }
			try { this.surveyName = survey.getString("surveyName"); } catch (Exception e) { Log.d("Survey()", "Error getting surveyName"); }
			try { this.gpsProvider = survey.getInt("gps"); } catch (Exception e) { Log.d("Survey()", "Error getting gps"); }
			try { this.gpsRequired = survey.getBoolean("gpsRequired"); } catch (Exception e) { Log.d("Survey()", "Error getting gpsRequired"); }
			try { this.interruption = survey.getBoolean("interruption"); } catch (Exception e) { Log.d("Survey()", "Error getting interruption"); }
			try { this.minPdop = survey.getInt("min_pdop"); } catch (Exception e) { Log.d("Survey()", "Error getting min_pdop"); }
			try { this.minAccuracy = survey.getInt("min_accuracy"); } catch (Exception e) { Log.d("Survey()", "Error getting min_accuracy"); }
			try { this.techName = survey.getString("techname"); } catch (Exception e) { Log.d("Survey()", "Error getting techname"); }
			try { this.cycleStartOff = survey.getBoolean("cyclestartoff"); } catch (Exception e) { Log.d("Survey()", "Error getting cyclestartoff"); }
			try { this.currentSiteIdx = survey.getInt("siteIdx"); } catch (Exception e) { Log.d("Survey()", "Error getting siteIdx"); }
			try { this.acRate = survey.getInt("acrate"); } catch (Exception e) { Log.d("Survey()", "Error getting acrate"); }
			try { this.onMillis = survey.getInt("onmillis"); } catch (Exception e) { Log.d("Survey()", "Error getting onmillis"); }
			try { this.offMillis = survey.getInt("offmillis"); } catch (Exception e) { Log.d("Survey()", "Error getting offmillis"); }
			try { this.onDelay = survey.getInt("ondelay"); } catch (Exception e) { Log.d("Survey()", "Error getting ondelay"); }
			try { this.offDelay = survey.getInt("offdelay"); } catch (Exception e) { Log.d("Survey()", "Error getting offdelay"); }
			try { this.useGpsSync = survey.getBoolean("usegpssynch"); } catch (Exception e) { Log.d("Survey()", "Error getting usegpssynch"); }
			try { this.editAsDisplayed = survey.getBoolean("editasdisplayed"); } catch (Exception e) { Log.d("Survey()", "Error getting editasdisplayed"); }
			try { this.toggleAsDisplayed = survey.getBoolean("toggleasdisplayed"); } catch (Exception e) { Log.d("Survey()", "Error getting toggleasdisplayed"); }
			try { this.shuntUnits = survey.getInt("shuntunits"); } catch (Exception e) { Log.d("Survey()", "Error getting shuntunits"); }
			try { this.selectShuntUnits = survey.getBoolean("selectshuntunits"); } catch (Exception e) { Log.d("Survey()", "Error getting selectshuntunits"); }
			try {
				// The pattern has milliseconds and a numeric zone offset. A string that does not
				// parse leaves the midnight-truncated default from this().
				DateFormat surveyCycleTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				this.cycleStartTime = surveyCycleTimeFormatter.parse(survey.getString("cycleStartTime"));
			} catch (Exception e) { Log.d("Survey()", "Error getting cycleStartTime"); }
			// Sites are added straight to the list, not through addSite, so updateCounts is not
			// called on them here. If one element fails, the exception ends the loop: earlier
			// sites stay and the later ones are dropped.
			try {
				// Get list of sites
				JSONArray siteArray = survey.getJSONArray("sites");
				for (int i = 0; i < siteArray.length(); i++) {
					JSONObject siteJSON = siteArray.getJSONObject(i);
					SurveySite site = new SurveySite(siteJSON);
					// Add this site to the survey
					this.sites.add(site);
				}
			} catch (Exception e) { Log.d("Survey()", "Error getting sites"); }
		}
		catch (Exception e) { Log.d("Survey()", "Error getting survey"); }
	}
	
	//----------------------------------
	// Object methods
	//----------------------------------
	
	public final void addSite(SurveySite site) {
		// A null site is ignored without any log or exception.
		if (site != null) {
			// Counts are refreshed before the site joins the list, so the list holds sites whose
			// counts were updated at insertion.
			site.updateCounts();

			this.sites.add(site);
		}
	}

	/**
	 * The sort is followed by renumbering, so each siteId reflects list position and not its value
	 * before sorting. Other objects holding a site id, such as a SiteNote's siteId, are not
	 * updated here.
	 */
	public final void sortSites() {
		// Uses SurveySite.compareTo, so the order is by siteId and then by name.
		Collections.sort(this.sites);

		// Realign site IDs to correspond to order in list
		for (int i = 0; i < this.sites.size(); i++) {
			SurveySite site = this.sites.get(i);
			// Ids are 1-based. For example, three sorted sites get siteId 1, 2 and 3, whatever
			// they held before.
			site.siteId = i + 1;
		}
	}

	/**
	 * True only when shuntUnits is 0, which is its value in both constructors unless the
	 * ShuntUnits column or the shuntunits key sets another.
	 */
	public final boolean noShuntUnits() {
	    return this.shuntUnits == 0;
    }
}
