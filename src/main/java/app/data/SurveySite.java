/*
 * Holds one survey site and its prompts, built from a JSON object, from a database row, or copied
 * with clone(). Each constructor sets fields one at a time and swallows errors, so a partial
 * source gives a partly filled site rather than an exception. updateCounts() derives undoneCount
 * and noncompliantCount from the prompts and must be run again after prompts or their readings
 * change; clone() runs it for the copy. compareTo orders sites by siteId, then name.
 */
package app.data;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A site in a survey, with its prompts. Sites order by siteId, then by name.
 */
public final class SurveySite implements Comparable
{
	//----------------------------------
	// Persistent fields
	//----------------------------------

	public int rowId;
	/**
	 * The JSON constructor reads this from survey_id; the cursor constructor reads it from the
	 * SurveyRowID column.
	 */
	public int surveyId;

	public int siteId;
	public String appId;
	public String guid = null;
	/**
	 * Stays null unless a cursor supplies ParentNodeID; the JSON constructor never sets it.
	 */
	public Integer parentNodeId = null;
	public String parentGuid = null;

	public String name;
	public String type;
	public String description;
	public String pipeline;
	/**
	 * Boxed so that null can mean no value came from the source; the cursor constructor skips null
	 * columns and leaves these null.
	 */
	public Double milepost;
	public Double station;
	/**
	 * Starts as a new GpsFix; neither constructor reads a location into it.
	 */
	public GpsFix location = new GpsFix();
	public boolean locUpdated;
	public Double pipeDepth;
	/**
	 * None of the constructors here set this, so it stays false.
	 */
	public boolean hasPictures = false;

	// Counts are derived from prompt readings (updated in updateCounts())
	public int undoneCount;
	public int noncompliantCount;
	
	// Remembers where we left off in surveying
	public int currentPromptId = 0;
	
	// List of prompts
	public final ArrayList<Prompt> prompts = new ArrayList<>();
	
	// Notes for the site
	public final ArrayList<SiteNote> notes = new ArrayList<>();

	// Attachments
	public final ArrayList attachments = new ArrayList<>();
	
	//----------------------------------
	// Constructors
	//----------------------------------

	public SurveySite(JSONObject site) {
		// Each key is read separately, so a missing or mistyped value only logs and leaves that
		// field at its default.
		try { this.siteId = site.getInt("id"); } catch (Exception e) { Log.d("Site()", "Error getting id"); }
		try { this.surveyId = site.getInt("survey_id"); } catch (Exception e) { Log.d("Site()", "Error getting survey_id"); }

		try { this.appId = site.getString("appid"); } catch (Exception e) { Log.d("Site()", "Error getting appid"); }
		try { this.name = site.getString("name"); } catch (Exception e) { Log.d("Site()", "Error getting name"); }
		try { this.type = site.getString("type"); } catch (Exception e) { Log.d("Site()", "Error getting type"); }
		try { this.description = site.getString("description"); } catch (Exception e) { Log.d("Site()", "Error getting description"); }
		try { this.pipeline = site.getString("pipeline"); } catch (Exception e) { Log.d("Site()", "Error getting pipeline"); }
		try { this.milepost = site.getDouble("milepost"); } catch (Exception e) { Log.d("Site()", "Error getting milepost"); }
		try { String stationseries = site.getString("stationseries"); } catch (Exception e) { Log.d("Site()", "Error getting stationseries"); }
		try { this.station = site.getDouble("station"); } catch (Exception e) { Log.d("Site()", "Error getting station"); }
		try { this.locUpdated = site.getBoolean("locupdated"); } catch (Exception e) { Log.d("Site()", "Error getting locupdated"); }
		try { this.pipeDepth = site.getDouble("pipedepth"); } catch (Exception e) { Log.d("Site()", "Error getting pipedepth"); }
		// These counts are taken from the JSON as given, not recomputed; a later updateCounts()
		// call replaces them.
		try { this.undoneCount = site.getInt("undone"); } catch (Exception e) { Log.d("Site()", "Error getting undone"); }
		try { this.noncompliantCount = site.getInt("noncompliant"); } catch (Exception e) { Log.d("Site()", "Error getting noncompliant"); }
		try { this.currentPromptId = site.getInt("currentPromptId"); } catch (Exception e) { Log.d("Site()", "Error getting currentPromptId"); }

		// Get list of prompts
		try {
			// Prompts are added in array order. If one prompt fails, the loop stops and the
			// prompts already added are kept.
			JSONArray promptArray = site.getJSONArray("prompts");
			for (int i = 0; i < promptArray.length(); i++) {
				JSONObject promptJSON = promptArray.getJSONObject(i);
				Prompt prompt = new Prompt(promptJSON);
				// Add this prompt to the site
				this.prompts.add(prompt);
				Log.d("jsontest", "Site - prompt added");
			}
		}
		catch (Exception e) {

		}
	}
	
	/**
	 * Used by clone(): every field keeps its default and the lists start empty.
	 */
	public SurveySite() { }

	/**
	 * Unlike the Picture constructor, a null cursor is not checked here and throws
	 * NullPointerException at getColumnCount(). Each column name is first mapped to a field
	 * number, then the number picks the getter.
	 */
	public SurveySite(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			// Skipping null columns keeps parentNodeId, milepost, station and pipeDepth null
			// instead of giving them a cursor value.
			if (!c.isNull(i)) {  // Skip null columns
            	// A name that matches no case leaves -1, which matches no case in the second
            	// switch, so the column is ignored.
            	int fieldId = -1;
				String colName = c.getColumnName(i);

				try {
					switch (colName) {
						case "rowid":
							fieldId = 0;
							break;
						case "SiteID":
							fieldId = 1;
							break;
						case "SurveyRowID":
							fieldId = 2;
							break;
						case "AppID":
							fieldId = 3;
							break;
						case "GUID":
							fieldId = 4;
							break;
						case "ParentNodeID":
							fieldId = 5;
							break;
						case "ParentGUID":
							fieldId = 6;
							break;
						case "Name":
							fieldId = 7;
							break;
						case "Type":
							fieldId = 8;
							break;
						case "Description":
							fieldId = 9;
							break;
						case "Pipeline":
							fieldId = 10;
							break;
						case "Milepost":
							fieldId = 11;
							break;
						case "Station":
							fieldId = 12;
							break;
						case "PipeDepth":
							fieldId = 13;
							break;
						case "LocUpdated":
							fieldId = 14;
							break;
					}
				} catch (Exception ignored) { }

				// If a getter throws, only this field keeps its default and the loop goes on with
				// the next column.
				try {
					switch (fieldId) {
						case 0: // rowId
							this.rowId = c.getInt(i);
							break;
						case 1: // siteId
							this.siteId = c.getInt(i);
							break;
						case 2: // surveyId
							this.surveyId = c.getInt(i);
							break;
						case 3: // appId
							this.appId = c.getString(i);
							break;
						case 4: // guid
                            this.guid = c.getString(i);
							break;
						case 5: // parentNodeId
							// Boxed from the int, so a present ParentNodeID column gives a
							// non-null parentNodeId.
							this.parentNodeId = c.getInt(i);
							break;
						case 6: // parentGuid
							this.parentGuid = c.getString(i);
							break;
						case 7: // name
							this.name = c.getString(i);
							break;
						case 8: // type
							this.type = c.getString(i);
							break;
						case 9: // description
							this.description = c.getString(i);
							break;
						case 10: // pipeline
							this.pipeline = c.getString(i);
							break;
						case 11: // milepost
							this.milepost = c.getDouble(i);
							break;
						case 12: // station
							this.station = c.getDouble(i);
							break;
						case 13: // pipeDepth
							this.pipeDepth = c.getDouble(i);
							break;
						case 14: // locUpdated
							// Only exactly 1 counts as true; a stored 2 reads as false.
							this.locUpdated = c.getInt(i) == 1;
							break;
                    }
				} catch (Exception ignored) { }
			}
		}
	}

	//----------------------------------
	// Object methods
	//----------------------------------
	
	public final void updateCounts() {
		// Both counts are reset first, so repeated calls recompute the values instead of adding to
		// them.
		this.undoneCount = 0;
		this.noncompliantCount = 0;
		
		for (Prompt prompt : this.prompts) {
			// With three prompts, two of them without a later reading and one of those two
			// mandated, the loop ends with undoneCount 2 and noncompliantCount 1.
			if (!prompt.hasLaterReading()) {
				this.undoneCount++;
			}
			
			// A prompt counts as noncompliant only if it is required and also has no later
			// reading, so noncompliantCount never exceeds undoneCount.
			boolean noncompliant = prompt.config.dotMandated && !prompt.hasLaterReading();
			if (noncompliant) {
				this.noncompliantCount++;
			}
		}
	}
	
	/**
	 * Copies siteId, surveyId, the descriptive fields and the prompts, but gives the copy a new
	 * guid, appId "0", a name ending in "_clone" and locUpdated false. rowId, parentGuid,
	 * currentPromptId, hasPictures, location, notes and attachments are not copied and keep their
	 * defaults.
	 */
	@Override
	public final SurveySite clone() {
		SurveySite clone = new SurveySite();
		clone.siteId = this.siteId;
		clone.surveyId = this.surveyId;

		clone.appId = "0";
        // Removing the dashes turns the 36-character UUID string into 32 hex characters.
        clone.guid = UUID.randomUUID().toString().replaceAll("-", "");
        clone.parentNodeId = this.parentNodeId;
        // A site named "MP 12" gives "MP 12_clone"; a null name gives "null_clone".
        clone.name = this.name + "_clone";
		clone.type = this.type;
		clone.description = this.description;
		clone.pipeline = this.pipeline;
		clone.milepost = this.milepost;
		clone.station = this.station;
		clone.locUpdated = false;
		clone.pipeDepth = this.pipeDepth;

		// Make a clone for each prompt in the site
		for (Prompt prompt: this.prompts) {
			// Each prompt is cloned, so editing the copy's prompts does not touch this site's
			// prompt objects.
			Prompt clonedPrompt = prompt.clone();
			clone.prompts.add(clonedPrompt);
		}

		// Update the counts for the new site clone
		clone.updateCounts();

		return clone;
	}
	
	/**
	 * Sorting is ascending by siteId: siteIds 3 and 5 give a negative result before any name is
	 * read.
	 */
	@Override
	public final int compareTo(Object o) {
		// Any argument that is not a SurveySite throws ClassCastException.
		SurveySite other = (SurveySite)o;

		int id = Integer.compare(this.siteId, other.siteId);
		if (id == 0) {
			// The name only breaks ties between equal siteIds. For that comparison, this site's
			// name must not be null.
			return this.name.compareTo(other.name);
		}
		return id;
	}
}
