/*
 * Stores a survey tree (surveys, sites, prompts, readings, GPS locations, remedial notes and
 * pictures) in SQLite and reads it back. The static helpers work on a SurveyDatabase whose db
 * handle has been opened; entry points such as loadSurveyByName, insertOrUpdateSurvey,
 * insertOrUpdateSite and deleteSurveyByName open and close their own instance. Child rows point at
 * their parent's rowid: Sites.SurveyRowID, Prompts.SiteRowID, Readings.PromptRowID,
 * Locations.SiteRowID or ReadingRowID, and Remedials.SiteID and Pictures.SiteID. Saving matches
 * stored children by AppID, Temporal or rowid, updates or inserts them, and on a re-save deletes
 * stored children that are no longer in memory. Most methods catch errors and return -1, 0, false,
 * empty lists or default objects instead of throwing.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.prefs.PrefStore;

import app.data.GpsFix;
import app.data.Prompt;
import app.data.Reading;
import app.data.SensorConfig;
import app.data.Picture;
import app.data.SurveySite;
import app.data.SiteNote;
import app.data.Survey;

import com.pelsavik.android.mcmlibs.general.MyApplication;

import java.util.ArrayList;
import java.util.Date;

/**
 * One instance carries one db handle through a group of calls. The static helpers read instance.db
 * directly, so the instance must be opened before them and closed by whoever opened it.
 */
public final class SurveyDatabase {
    public static final int UNSET = 0;
    /**
     * Shared by every SurveyDatabase, because the constructor always takes it from the
     * process-wide DatabaseHelper.instance.
     */
    public final DatabaseHelper helper;
    /**
     * Null until openWritableDatabase runs; close does not reset it.
     */
    public SQLiteDatabase db;

    public SurveyDatabase() {
        DatabaseHelper dbHelper;
        // The helper is created lazily under a lock on DatabaseHelper.class, so two threads
        // constructing at the same time still end up sharing one helper.
        synchronized (DatabaseHelper.class) {
            if (DatabaseHelper.instance == null) {
                DatabaseHelper.instance = new DatabaseHelper(MyApplication.getAppContext());
            }
            dbHelper = DatabaseHelper.instance;
        }
        this.helper = dbHelper;
    }

    /**
     * Reports whether any Pictures row has this SiteID. Any failure yields false, including use
     * before the db is opened. The close in finally swallows the error raised when no cursor was
     * created.
     */
    public static boolean hasPictures(int siteId, SurveyDatabase instance) {
        Cursor queryCursor = null;
        try {
            // Limit 1 is enough because only whether a row exists matters, not how many there are.
            String query = "Select rowid From Pictures Where SiteID = " + siteId + " Limit 1;";
            queryCursor = instance.db.rawQuery(query, null);
            return queryCursor.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                queryCursor.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Builds the Locations row for a fix, where -1 marks an owner rowid as unset. The unset owner
     * is written as SQL NULL, so siteRowId 12 with readingRowId -1 gives SiteRowID 12 and
     * ReadingRowID NULL. Returns null for a null fix or an ambiguous owner, and
     * insertOrUpdateLocation reads that as nothing to save.
     */
    public static ContentValues locationValues(GpsFix fix) {
        if (fix == null) return null;
        ContentValues vals = new ContentValues();
        int siteId = fix.siteRowId;
        int readingId = fix.readingRowId;
        // A location belongs either to a site or to a reading, never both or neither
        if (siteId == -1) {
            if (readingId == -1) {
                return null;
            }
        } else if (readingId != -1) {
            return null;
        }
        Integer value = siteId != -1 ? Integer.valueOf(siteId) : null;
        vals.put("SiteRowID", value);
        value = (readingId != -1 ? Integer.valueOf(readingId) : null);
        vals.put("ReadingRowID", value);
        vals.put("Latitude", fix.latitude);
        vals.put("Longitude", fix.longitude);
        vals.put("Altitude", fix.altitude);
        vals.put("Provider", fix.provider);
        vals.put("Time", fix.time);
        vals.put("Satellites", fix.satellites);
        vals.put("PDOP", fix.pdop);
        vals.put("Quality", fix.quality);
        return vals;
    }

    /**
     * Maps a Picture's site id, GUID and note text onto Pictures columns; a null picture gives
     * null.
     */
    public static ContentValues noteValues(Picture site) {
        if (site == null) return null;
        ContentValues vals = new ContentValues();
        vals.put("SiteID", site.siteId);
        vals.put("GUID", site.guid);
        vals.put("Note", site.note);
        return vals;
    }

    /**
     * Flattens a prompt and its SensorConfig into one Prompts row. prompt.config must be set,
     * because it is dereferenced without a check and the caller's catch would take the resulting
     * exception.
     */
    public static ContentValues promptValues(Prompt prompt) {
        if (prompt == null) return null;
        ContentValues vals = new ContentValues();
        vals.put("PromptID", prompt.promptId);
        vals.put("SiteRowID", prompt.siteRowId);
        vals.put("AppID", prompt.appId);
        vals.put("GUID", prompt.guid);
        vals.put("RouteHistoryID", prompt.routeHistoryId);
        vals.put("RouteHistoryGUID", prompt.routeHistoryGuid);
        vals.put("Frequency", prompt.frequency);
        vals.put("Name", prompt.name);
        vals.put("CfgID", prompt.cfgId);
        vals.put("CfgTP", prompt.cfgTp);
        SensorConfig config = prompt.config;
        vals.put("ConfigAppID", config.appId);
        vals.put("DotMandated", config.dotMandated);
        vals.put("NormallyNeg", config.normallyNeg);
        vals.put("Display_mV", config.displayMillis);
        vals.put("Calculated", config.calculated);
        vals.put("Style", config.style);
        vals.put("Source", config.source);
        vals.put("Range", config.voltageRange);
        vals.put("ShuntMultiplier", config.shuntMultiplier);
        // 0.0 means the effective multiplier is the same as shuntMultiplier. Shunt 2.0 with
        // effective 2.0 stores 0.0, and effective 1.5 stores 1.5. The comparison is exact, so
        // values that differ only by rounding are stored.
        vals.put("OrigMultiplier", config.getEffectiveMultiplier() == config.shuntMultiplier ? 0.0 : config.getEffectiveMultiplier());
        vals.put("ElectrodeOffset", config.electrodeOffset);
        // Same rule for the offset: OrigOffset stays 0.0 unless getEffectiveOffset differs from
        // electrodeOffset.
        vals.put("OrigOffset", config.getEffectiveOffset() == config.electrodeOffset ? 0.0 : config.getEffectiveOffset());
        vals.put("FlagMax", config.flagMax);
        vals.put("FlagMin", config.flagMin);
        vals.put("FlagPct", config.flagPct);
        vals.put("FlagMaxOff", config.flagMaxOff);
        vals.put("FlagMinOff", config.flagMinOff);
        vals.put("FlagPctOff", config.flagPctOff);
        vals.put("FlagMaxDiff", config.flagMaxDiff);
        vals.put("FlagMinDiff", config.flagMinDiff);
        vals.put("HelpText", config.helpText);
        vals.put("Dirty", config.dirty);
        return vals;
    }

    /**
     * Unlike the other builders there is no null guard, so a null reading throws. Dates are stored
     * as epoch milliseconds and a null date stays NULL. Temporal holds reading.instance, which
     * together with PromptRowID identifies a reading whose rowid is unknown.
     */
    public static ContentValues readingValues(Reading reading) {
        ContentValues vals = new ContentValues();
        vals.put("PromptRowID", reading.promptRowId);
        vals.put("ReadDate", reading.readDate == null ? null : reading.readDate.getTime());
        vals.put("OnValue", reading.onValue);
        vals.put("OffValue", reading.offValue);
        vals.put("OffTime", reading.offTime == null ? null : reading.offTime.getTime());
        vals.put("ReadType", reading.readType);
        vals.put("Remark", reading.remark);
        vals.put("Temporal", reading.instance);
        return vals;
    }

    /**
     * SurveyRowID is copied from site.surveyId, which insertOrUpdateSurvey sets to the parent
     * survey's rowid before calling this.
     */
    public static ContentValues siteValues(SurveySite site) {
        if (site == null) return null;
        ContentValues vals = new ContentValues();
        vals.put("SiteID", site.siteId);
        vals.put("SurveyRowID", site.surveyId);
        vals.put("AppID", site.appId);
        vals.put("GUID", site.guid);
        vals.put("ParentNodeID", site.parentNodeId);
        vals.put("ParentGUID", site.parentGuid);
        vals.put("Name", site.name);
        vals.put("Type", site.type);
        vals.put("Description", site.description);
        vals.put("Pipeline", site.pipeline);
        vals.put("Milepost", site.milepost);
        vals.put("Station", site.station);
        vals.put("PipeDepth", site.pipeDepth);
        vals.put("LocUpdated", site.locUpdated);
        return vals;
    }


    /**
     * Copies only the columns named in keySet, in that order. A name with no case falls to the
     * empty default and is skipped, so {"SurveyName", "Nope"} yields one value. keySet must not be
     * null. A few columns differ from their field names: OffCycle and OnCycle take offMillis and
     * onMillis, and GpsSync takes useGpsSync.
     */
    public static ContentValues surveyValues(Survey survey, String[] keySet) {
        if (survey == null) return null;
        ContentValues vals = new ContentValues();
        for (String pos : keySet) {
            switch (pos) {
                case "CycleStartOff":
                    vals.put(pos, survey.cycleStartOff);
                    break;
                case "GpsProvider":
                    vals.put(pos, survey.gpsProvider);
                    break;
                case "AllowAsFound":
                    vals.put(pos, survey.allowAsFound);
                    break;
                case "MinPDOP":
                    vals.put(pos, survey.minPdop);
                    break;
                case "TechName":
                    vals.put(pos, survey.techName);
                    break;
                case "SurveyID":
                    vals.put(pos, survey.surveyId);
                    break;
                case "AtmosCorrosions":
                    vals.put(pos, survey.atmosCorrosions);
                    break;
                case "AtmosCoatings":
                    vals.put(pos, survey.atmosCoatings);
                    break;
                case "OffCycle":
                    vals.put(pos, survey.offMillis);
                    break;
                case "OffDelay":
                    vals.put(pos, survey.offDelay);
                    break;
                case "EditAsDisplayed":
                    vals.put(pos, survey.editAsDisplayed);
                    break;
                case "SelectShuntUnits":
                    vals.put(pos, survey.selectShuntUnits);
                    break;
                case "CurrentSiteIdx":
                    vals.put(pos, survey.currentSiteIdx);
                    break;
                case "Voltmeter":
                    vals.put(pos, survey.voltmeter);
                    break;
                case "Interruption":
                    vals.put(pos, survey.interruption);
                    break;
                case "AllowCloning":
                    vals.put(pos, survey.allowCloning);
                    break;
                case "GUID":
                    vals.put(pos, survey.guid);
                    break;
                case "Json":
                    vals.put(pos, survey.json);
                    break;
                case "PredomSampleTime":
                    vals.put(pos, survey.predomSampleTime);
                    break;
                case "ToggleAsDisplayed":
                    vals.put(pos, survey.toggleAsDisplayed);
                    break;
                case "OnCycle":
                    vals.put(pos, survey.onMillis);
                    break;
                case "OnDelay":
                    vals.put(pos, survey.onDelay);
                    break;
                case "AtmosConditions":
                    vals.put(pos, survey.atmosConditions);
                    break;
                case "MinAccuracy":
                    vals.put(pos, survey.minAccuracy);
                    break;
                case "SurveyName":
                    vals.put(pos, survey.surveyName);
                    break;
                case "ShuntUnits":
                    // Written as the negation of noShuntUnits(), so a survey that has shunt units
                    // stores true.
                    vals.put(pos, !survey.noShuntUnits());
                    break;
                case "GpsSync":
                    vals.put(pos, survey.useGpsSync);
                    break;
                case "BriefcaseTime":
                    vals.put(pos, survey.briefcaseTime);
                    break;
                case "ACRate":
                    vals.put(pos, survey.acRate);
                    break;
                case "LastModified":
                    // Takes the current time, not a Survey field, so any write that includes
                    // LastModified marks the survey as changed at that moment.
                    vals.put(pos, new Date().getTime());
                    break;
                case "databaseID":
                    vals.put(pos, survey.databaseId);
                    break;
                default:
            }
        }
        return vals;
    }

    /**
     * Deletes by rowid first. When that removes nothing, for example because site.rowId was never
     * set, it retries with the site's survey rowid plus AppID. Only the Sites row is removed here;
     * prompts, locations and notes of the site are not touched. Returns the rows deleted, or 0
     * when the delete throws.
     */
    public static int deleteSite(SurveySite site, SurveyDatabase instance) {
        int count = 0;

        try {
            count = instance.db.delete("Sites", "rowid = " + site.rowId, null);
            if (count < 1) {
                count = instance.db.delete("Sites", "SurveyRowID = " + site.surveyId + " AND AppID = ?", new String[]{site.appId});
            }
            Log.d("b", "DeleteSite() deleted " + count + " rows.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Opens and closes its own instance. Only Surveys rows whose name matches exactly are deleted;
     * rows in the child tables are left as they are.
     */
    public static int deleteSurveyByName(String name) {
        SurveyDatabase instance = new SurveyDatabase();
        int count = 0;

        instance.openWritableDatabase();
        try {
            count = instance.db.delete("Surveys", "SurveyName = ?", new String[]{name});
            Log.d("b", "DeleteSite() DeleteSurveyByName " + count + " rows.");
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance.close();
        return count;
    }

    /**
     * Same two-step match as deleteSite: rowid first, then SiteRowID plus AppID when the rowid
     * matched nothing.
     */
    public static int deletePrompt(Prompt prompt, SurveyDatabase instance) {
        int count = 0;

        try {
            count = instance.db.delete("Prompts", "rowid = " + prompt.rowId, null);
            if (count < 1) {
                count = instance.db.delete("Prompts", "SiteRowID = " + prompt.siteRowId + " AND AppID = ?", new String[]{prompt.appId});
            }
            Log.d("b", "DeleteSite() deleted " + count + " rows.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * The fallback key PromptRowID plus Temporal is the same one updateReading uses to find a
     * reading that has no rowid.
     */
    public static int deleteReading(Reading reading, SurveyDatabase instance) {
        int count = 0;

        try {
            count = instance.db.delete("Readings", "rowid = " + reading.rowId, null);
            if (count < 1) {
                count = instance.db.delete("Readings", "PromptRowID = " + reading.promptRowId + " AND Temporal = " + reading.instance, null);
            }
            Log.d("b", "DeleteSite() deleted " + count + " rows.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Matches by rowid only, with no fallback, so a note whose rowId is unset deletes nothing and
     * returns 0.
     */
    public static int deleteRemedial(SiteNote sNote, SurveyDatabase instance) {
        int count = 0;
        try {
            count = instance.db.delete("Remedials", "rowid = " + sNote.rowId, null);
            String msg = "DeleteRemedial() deleted " + count + " rows.";
            Log.d("b", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Removes every Pictures row whose SiteID equals the given site rowid.
     */
    public static int deletePictures(int siteRowId, SurveyDatabase instance) {
        int count = 0;

        try {
            count = instance.db.delete("Pictures", "SiteID = " + siteRowId, null);
            Log.d("b", "DeletePictures() deleted " + count + " rows.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Loads a site's prompts in PromptID order and fills each one with its readings, which in turn
     * carry their locations. Errors are swallowed, so the list may hold only the prompts read
     * before a failure, or none at all.
     */
    public static ArrayList<Prompt> loadPrompts(int siteRowId, SurveyDatabase instance) {
        Cursor queryCursor = null;
        ArrayList<Prompt> prompts = new ArrayList<>();
        try {
            // Assigns the helper's writable database to instance.db, so this loader also works on
            // an instance that was never opened.
            instance.openWritableDatabase();
            queryCursor = instance.db.query(false, "Prompts", PromptColumns.columns(), "SiteRowID = " + siteRowId, null, null, null, "PromptID ASC", null);
            if (queryCursor.moveToFirst()) {
                do {
                    Prompt prompt = new Prompt(queryCursor);
                    prompt.setReadings(loadReadings(prompt.rowId, instance));
                    prompts.add(prompt);
                } while (queryCursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            try {
                queryCursor.close();
            } catch (Exception ignore) {
            }
        }
        return prompts;
    }

    /**
     * Loads the readings whose PromptRowID is rowId, in whatever order the query returns, since no
     * ordering is given. loadLocation never returns null, so every loaded reading has a non-null
     * fix, possibly an empty one.
     */
    public static ArrayList<Reading> loadReadings(int rowId, SurveyDatabase instance) {
        Cursor queryCursor = null;
        ArrayList<Reading> readings = new ArrayList<>();
        try {
            instance.openWritableDatabase();
            queryCursor = instance.db.query(false, "Readings", ReadingColumns.columns(), "PromptRowID = " + rowId, null, null, null, null, null);
            if (queryCursor.moveToFirst()) {
                do {
                    Reading reading = new Reading(queryCursor);
                    reading.fix = loadLocation(reading.rowId, "ReadingRowID", instance);
                    readings.add(reading);
                } while (queryCursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            try {
                queryCursor.close();
            } catch (Exception ignore) {
            }
        }
        return readings;
    }

    /**
     * Rebuilds each site of a survey in SiteID order, with its location, prompts (and through them
     * readings), remedial notes and picture flag. One call therefore reads the whole tree beneath
     * a survey.
     */
    public static ArrayList<SurveySite> loadSites(int surveyRowId, SurveyDatabase instance) {
        Cursor queryCursor = null;
        ArrayList<SurveySite> sites = new ArrayList<>();

        try {
            instance.openWritableDatabase();
            queryCursor = instance.db.query(false, "Sites", SiteColumns.columns(), "SurveyRowID = " + surveyRowId, null, null, null, "SiteID ASC", null);
            if (queryCursor.moveToFirst()) {
                do {
                    SurveySite site = new SurveySite(queryCursor);
                    site.location = loadLocation(site.rowId, "SiteRowID", instance);
                    ArrayList<Prompt> prompts = loadPrompts(site.rowId, instance);
                    // The lists are cleared before the loaded rows are added, so items the
                    // constructor may have put there are replaced, not added to.
                    site.prompts.clear();
                    site.prompts.addAll(prompts);
                    site.updateCounts();
                    ArrayList<SiteNote> remedials = loadRemedials(site.rowId, instance);
                    site.notes.clear();
                    site.notes.addAll(remedials);
                    site.hasPictures = hasPictures(site.rowId, instance);
                    sites.add(site);
                } while (queryCursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            try {
                queryCursor.close();
            } catch (Exception ignore) {
            }
        }

        return sites;
    }

    /**
     * Reads the first Surveys row with this name and attaches its sites through addSite. It never
     * returns null: a missing name or a failed query yields a new default Survey.
     */
    public static Survey loadSurveyByName(String safeName) {
        Cursor queryCursor = null;
        SurveyDatabase instance = new SurveyDatabase();
        Survey survey = null;

        try {
            instance.openWritableDatabase();
            queryCursor = instance.db.query(false, "Surveys", PrefStore.surveyColumnNames(), "SurveyName = ?", new String[]{safeName}, null, null, null, null);
            if (queryCursor.moveToFirst()) {
                survey = new Survey(queryCursor);
                ArrayList<SurveySite> sites = loadSites(survey.rowId, instance);
                survey.sites.clear();
                for (SurveySite site : sites) {
                    survey.addSite(site);
                }
            }
        } catch (Exception e) {
        } finally {
            if (queryCursor != null) {
                try {
                    queryCursor.close();
                } catch (Exception e) {
                }
                instance.close();
            }
        }

        if (survey == null) {
            survey = new Survey();
        }

        return survey;
    }

    /**
     * Finds the location owned by a site or a reading. field is spliced into the WHERE clause and
     * must be SiteRowID or ReadingRowID. Only the first matching row is read, and an empty GpsFix
     * is returned instead of null when none matches.
     */
    public static GpsFix loadLocation(int rowId, String field, SurveyDatabase instance) {
        Cursor queryCursor = null;
        GpsFix fix = null;

        try {
            instance.openWritableDatabase();
            queryCursor = instance.db.query(false, "Locations", LocationSchema.columnNames(), field + " = " + rowId, null, null, null, null, null);
            if (queryCursor.moveToFirst()) {
                fix = new GpsFix(queryCursor);
            }
        } catch (Exception e) {
        } finally {
            try {
                queryCursor.close();
            } catch (Exception e) {
            }

        }

        if (fix == null) {
            fix = new GpsFix();
        }

        return fix;
    }

    /**
     * Loads the remedial notes for a site; the Remedials table stores the site's rowid in its
     * SiteID column.
     */
    public static ArrayList<SiteNote> loadRemedials(int siteRowId, SurveyDatabase instance) {
        Cursor queryCursor = null;
        ArrayList<SiteNote> remedials = new ArrayList<>();

        try {
            instance.openWritableDatabase();
            queryCursor = instance.db.query(false, "Remedials", RemedialColumns.columns(), "SiteID = " + siteRowId, null, null, null, null, null);
            if (queryCursor.moveToFirst()) {
                do {
                    SiteNote remedial = new SiteNote(queryCursor);
                    remedials.add(remedial);
                } while (queryCursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            try {
                queryCursor.close();
            } catch (Exception ignore) {
            }
        }

        return remedials;
    }

    /**
     * Collects the Remediation text of every RemedialList row. The column index is looked up once,
     * before the loop.
     */
    public static ArrayList<String> loadRemedialList(SurveyDatabase instance) {
        Cursor queryCursor = null;
        ArrayList<String> remedials = new ArrayList<>();

        try {
            instance.openWritableDatabase();
            queryCursor = instance.db.query(false, "RemedialList", RemedialListColumns.columns(), null, null, null, null, null, null);
            if (queryCursor.moveToFirst()) {
                int idx = queryCursor.getColumnIndex("Remediation");
                do {
                    remedials.add(queryCursor.getString(idx));
                } while (queryCursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            try {
                queryCursor.close();
            } catch (Exception ignore) {
            }
        }

        return remedials;
    }

    /**
     * Returns the stored LastModified for the named survey, or 0 when no row matches or the query
     * fails.
     */
    public static long getLastModified(String safeName) {
        Cursor queryCursor = null;
        SurveyDatabase instance = new SurveyDatabase();

        long lastMod = 0L;
        try {
            instance.openWritableDatabase();
            queryCursor = instance.db.query(false, "Surveys", new String[]{"LastModified"}, "SurveyName = ?", new String[]{safeName}, null, null, null, null);
            if (queryCursor.moveToFirst()) {
                lastMod = queryCursor.getLong(0);
            }
        } catch (Exception e) {
        } finally {
            if (queryCursor != null) {
                try {
                    queryCursor.close();
                } catch (Exception ignore) {
                }
                instance.close();
            }
        }

        return lastMod;
    }

    /**
     * Writes a fix to Locations, as an update when its owner already has a row and as an insert
     * otherwise. The owner column is SiteRowID when siteRowId is set and ReadingRowID otherwise;
     * this choice holds only because locationValues has already rejected fixes with both owners or
     * neither. Returns the row's rowid, or -1 for an invalid fix or a failed write.
     */
    public static int insertOrUpdateLocation(GpsFix fix, SurveyDatabase instance) {
        int rowId = -1;
        try {
            ContentValues vals = locationValues(fix);
            if (vals == null) return -1;

            rowId = instance.updateLocation(fix, vals, fix.siteRowId != -1);
            if (rowId == -1)
                rowId = instance.insertRow("Locations", vals);
        } catch (Exception e) {
            Log.e("b", "InsertOrUpdateLocation(): " + e.getMessage());
        }

        return rowId;
    }

    /**
     * Updates the row with the same SiteRowID and AppID, or inserts one, so on success
     * prompt.rowId holds the row's rowid either way. Readings are not saved here;
     * insertOrUpdateSurvey saves them separately.
     */
    public static int insertOrUpdatePrompt(Prompt prompt, SurveyDatabase instance) {
        int rowId = -1;

        try {
            ContentValues vals = promptValues(prompt);
            rowId = instance.updatePrompt(prompt, vals);
            if (rowId == -1) {
                rowId = instance.insertRow("Prompts", vals);
                if (rowId != -1) {
                    prompt.rowId = rowId;
                }
            }
        } catch (Exception e) {
            Log.e("b", "InsertOrUpdatePrompt(): " + e.getMessage());
        }

        return rowId;
    }

    /**
     * Saves one reading, and its fix, on an instance opened and closed just for this call.
     */
    public static int insertOrUpdateReadingNow(Reading reading) {
        SurveyDatabase instance = new SurveyDatabase();
        instance.openWritableDatabase();

        int rowId = insertOrUpdateReading(reading, instance);
        instance.close();

        return rowId;
    }

    /**
     * Saves the reading first, because its location needs the reading's rowid as owner. A failure
     * is logged and reported as -1.
     */
    public static int insertOrUpdateReading(Reading reading, SurveyDatabase instance) {
        int rowId = -1;
        try {
            ContentValues vals = readingValues(reading);
            rowId = instance.updateReading(reading, vals);
            if (rowId == -1) {
                rowId = instance.insertRow("Readings", vals);
                if (rowId != -1) {
                    reading.rowId = rowId;
                }
            }

            if (rowId != -1 && reading.fix != null) {
                GpsFix fix = reading.fix;
                if (rowId >= 0) {
                    // The fix may still carry a site owner; clearing it leaves the reading as the
                    // only owner, which locationValues requires.
                    fix.siteRowId = -1;
                }

                fix.readingRowId = rowId;
                insertOrUpdateLocation(fix, instance);
            }
        } catch (Exception e) {
            Log.e("b", "InsertOrUpdateReading(): " + e.getMessage());
        }

        return rowId;
    }

    /**
     * A note whose rowId is -1 or less is inserted and takes the new rowid. Otherwise its row is
     * updated by rowid. Returns the rowid, or -1 when the insert fails or the update changes no
     * rows, for example when that row has since been deleted.
     */
    public static int saveRemedial(SiteNote note, SurveyDatabase instance) {
        int rowId = -1;

        try {
            ContentValues vals = new ContentValues();
            vals.put("SiteID", note.siteId);
            vals.put("Remediation", note.remediation);
            vals.put("Remarks", note.remarks);
            if (note.rowId <= -1) {
                rowId = instance.insertRow("Remedials", vals);
                if (rowId != -1) {
                    note.rowId = rowId;
                }
                return rowId;
            }

            try {
                if (instance.updateRow("Remedials", note.rowId, vals) > 0) {
                    rowId = note.rowId;
                }
            } catch (Exception e) {
                Log.e("b", "UpdateRemedial(): " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e("b", "InsertOrUpdateReading(): " + e.getMessage());
        }

        return rowId;
    }

    /**
     * The item is only inserted, never updated, and the value insertRow returns is not checked, so
     * a rejected insert is dropped silently.
     */
    public static void insertOrUpdateRemedialListItem(String item, SurveyDatabase instance) {
        try {
            ContentValues vals = new ContentValues();
            vals.put("Remediation", item);
            instance.insertRow("RemedialList", vals);
        } catch (Exception e) {
            Log.e("b", "InsertOrUpdateReading(): " + e.getMessage());
        }

    }

    /**
     * Opens its own instance. With siteOnly, the site's prompts are not saved.
     */
    public static int insertOrUpdateSite(SurveySite site, boolean siteOnly) {
        // A null site returns -1 before any instance is created, so nothing needs closing.
        if (site == null) return -1;
        SurveyDatabase instance = new SurveyDatabase();
        instance.openWritableDatabase();

        int rowId = -1;
        try {
            ContentValues vals = siteValues(site);
            // The insert is tried before updateSite, the reverse of the prompt order. Falling back
            // to updateSite, which matches on site.surveyId and AppID, depends on the insert
            // reporting -1 for a site that is already stored.
            rowId = instance.insertRow("Sites", vals);
            if (rowId == -1) {
                rowId = instance.updateSite(site, vals);
            } else {
                site.rowId = rowId;
            }

            GpsFix fix = site.location;
            if (rowId != -1 && fix != null) {
                if (rowId >= 0) {
                    // Clearing readingRowId leaves the site as the fix's only owner, so
                    // locationValues accepts it.
                    fix.readingRowId = -1;
                }

                fix.siteRowId = rowId;
                insertOrUpdateLocation(fix, instance);
            }
        } catch (Exception e) {
            Log.e("b", "InsertOrUpdateReading(): " + e.getMessage());
        }

        // Prompts are saved only after the site's rowid is known, so each can point at it.
        // siteOnly skips them, and insertOrUpdatePrompt does not save their readings.
        if (rowId != -1 && !siteOnly) {
            for (Prompt prompt : site.prompts) {
                prompt.siteRowId = rowId;
                insertOrUpdatePrompt(prompt, instance);
            }
        }

        instance.close();
        return rowId;
    }

    /**
     * Saves a whole survey tree on its own instance and returns the survey's rowid, or -1. A -1
     * from the insert is taken to mean the survey already exists, and it is updated by name. Each
     * level is then reconciled: sites and prompts match on AppID, readings on Temporal, and
     * remedials on rowid or text; stored rows with no match are deleted and the rest are updated
     * or inserted.
     */
    public static int insertOrUpdateSurvey(Survey survey, boolean keepPictures) {
        int rowId = -1;
        if (survey == null) return -1;
        SurveyDatabase instance = new SurveyDatabase();
        instance.openWritableDatabase();

        try {
            ContentValues vals = surveyValues(survey, PrefStore.surveyColumnNames());
            // The columns written are exactly those listed by PrefStore.surveyColumnNames, and
            // surveyValues turns each listed name into a value.
            rowId = instance.insertRow("Surveys", vals);
            // true when the survey was already stored, so stale child rows have to be pruned
            boolean existing;

            if (rowId == -1) {
                rowId = instance.updateSurveyByName(survey, vals);
                existing = true;
            } else {
                survey.rowId = rowId;
                existing = false;
            }

            // Runs on every save; insertTech skips blank names.
            insertTech(survey.techName, instance);

            if (existing) {
                // A stored site whose AppID is null can never match, so a re-save always deletes
                // it.
                for (SurveySite storedSite : loadSites(rowId, instance)) {
                    String appId = storedSite.appId;
                    boolean found = false;
                    if (appId != null) {
                        for (SurveySite site : survey.sites) {
                            if (appId.equals(site.appId)) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        deleteSite(storedSite, instance);
                    }
                }
            }

            for (SurveySite site : survey.sites) {
                // siteValues and updateSite both use site.surveyId as the parent key, so it has to
                // be set before either is called.
                site.surveyId = rowId;
                ContentValues siteVals = siteValues(site);
                int siteRowId = instance.updateSite(site, siteVals);
                if (siteRowId == -1) {
                    siteRowId = instance.insertRow("Sites", siteVals);
                    if (siteRowId == -1) {
                        // A site that can be neither updated nor inserted is skipped together with
                        // its location, prompts, notes and pictures.
                        continue;
                    }

                    site.rowId = siteRowId;
                }

                GpsFix siteFix = site.location;
                if (siteFix != null) {
                    // As in insertOrUpdateSite, the site becomes the fix's only owner before the
                    // fix is written.
                    if (siteRowId >= 0) {
                        siteFix.readingRowId = -1;
                    }

                    siteFix.siteRowId = siteRowId;
                    insertOrUpdateLocation(siteFix, instance);
                }

                if (existing) {
                    // Same pruning one level down: a stored prompt of this site is deleted when
                    // its AppID is null or not found in site.prompts.
                    for (Prompt storedPrompt : loadPrompts(siteRowId, instance)) {
                        String appId = storedPrompt.appId;
                        boolean found = false;
                        if (appId != null) {
                            for (Prompt prompt : site.prompts) {
                                if (appId.equals(prompt.appId)) {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (!found) {
                            deletePrompt(storedPrompt, instance);
                        }
                    }
                }

                for (Prompt prompt : site.prompts) {
                    prompt.siteRowId = siteRowId;
                    int promptRowId = insertOrUpdatePrompt(prompt, instance);
                    if (promptRowId == -1) {
                        // A prompt that failed to save has no rowid for its readings to point at,
                        // so its readings are skipped.
                        continue;
                    }

                    ArrayList<Reading> localReadings = prompt.getReadings();
                    if (existing) {
                        // A stored reading survives only if some local reading has the same
                        // instance number; rowids play no part in this match.
                        for (Reading storedReading : loadReadings(promptRowId, instance)) {
                            int temporal = storedReading.instance;
                            boolean found = false;
                            for (Reading reading : localReadings) {
                                if (reading.instance == temporal) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                deleteReading(storedReading, instance);
                            }
                        }
                    }

                    for (Reading reading : localReadings) {
                        reading.promptRowId = promptRowId;
                        int readingRowId = insertOrUpdateReading(reading, instance);
                        // When the reading saved, insertOrUpdateReading has already written this
                        // fix. This second write finds the same row again through ReadingRowID and
                        // updates it.
                        GpsFix readingFix = reading.fix;
                        if (readingFix != null) {
                            if (readingRowId >= 0) {
                                readingFix.siteRowId = -1;
                            }

                            readingFix.readingRowId = readingRowId;
                            insertOrUpdateLocation(readingFix, instance);
                        }
                    }
                }

                if (existing) {
                    for (SiteNote dbNote : loadRemedials(siteRowId, instance)) {
                        String remItem = dbNote.remediation;
                        boolean found = false;
                        // A stored remedial is kept for the note that holds its rowid, or else for
                        // an unstored note with its remediation text, which then takes the rowid so
                        // that saveRemedial below updates the row instead of adding a copy.
                        if (remItem != null) {
                            for (SiteNote note : site.notes) {
                                if (note.rowId == dbNote.rowId || (note.rowId <= -1 && remItem.equals(note.remediation))) {
                                    found = true;
                                    note.rowId = dbNote.rowId;
                                    break;
                                }
                            }
                        }

                        if (!found) {
                            deleteRemedial(dbNote, instance);
                        }
                    }
                }

                for (SiteNote note : site.notes) {
                    // Notes matched above now carry a stored rowid and are updated; the others
                    // still have rowId -1 or less and are inserted.
                    note.siteId = siteRowId;
                    saveRemedial(note, instance);
                }

                // Existing pictures are dropped on a normal re-save and kept with keepPictures.
                if (existing && !keepPictures) {
                    deletePictures(siteRowId, instance);
                }

                // An existing survey saved without keepPictures has just lost its pictures, so this is
                // true only for an existing survey saved with keepPictures.
                site.hasPictures = existing && hasPictures(siteRowId, instance);
            }
        } catch (Exception e) {
            // The rowid reached so far is returned, so a valid rowid does not prove that every
            // child row was saved. The finally block still closes the instance.
            Log.e("b", "InsertOrUpdateSurvey(): " + e.getMessage());
            return rowId;
        } finally {
            instance.close();
        }

        return rowId;
    }

    /**
     * Adds a Techs row for each non-blank name on every call. insertRow turns a rejected insert
     * into -1 and logs only exceptions, so the catch here rarely runs.
     */
    public static void insertTech(String tech, SurveyDatabase instance) {
        if (tech != null && !tech.trim().isEmpty()) {
            try {
                ContentValues vals = new ContentValues();
                vals.put("TechName", tech);
                instance.insertRow("Techs", vals);
            } catch (Exception e) {
                Log.e("b", "InsertTech(): " + e.getMessage());
            }
        }
    }

    /**
     * Sets LastModified for the named survey on an instance of its own. Failures are ignored,
     * though the instance is still closed.
     */
    public static void updateLastModified(String safeName, long time) {
        SurveyDatabase instance = new SurveyDatabase();

        try {
            instance.openWritableDatabase();
            ContentValues vals = new ContentValues();
            vals.put("LastModified", time);
            instance.db.update("Surveys", vals, "SurveyName = ?", new String[]{safeName});
        } catch (Exception e) {
        } finally {
            instance.close();
        }
    }

    /**
     * A survey whose rowId is -1 has no row yet, so the call returns before opening anything.
     */
    public static void updateSurveyField(Survey survey, String field) {
        if (survey == null || survey.rowId == -1) return;
        SurveyDatabase instance = new SurveyDatabase();

        instance.openWritableDatabase();
        updateSurveyFields(survey, new String[]{field}, instance);
        instance.close();
    }

    /**
     * Updates only the named columns of the survey's row, found by rowid. Naming LastModified
     * stores the current time, as surveyValues stamps it.
     */
    public static void updateSurveyFields(Survey survey, String[] fields, SurveyDatabase instance) {
        try {
            ContentValues vals = surveyValues(survey, fields);
            instance.db.update("Surveys", vals, "rowid = " + survey.rowId, null);
        } catch (Exception e) {
            Log.e("b", "InsertOrUpdateReading(): " + e.getMessage());
        }
    }

    /**
     * Overwrites the first Locations row owned by the fix's site (asSite) or reading. Returns that
     * row's rowid even when the update changes nothing, and -1 when no row exists, which makes
     * insertOrUpdateLocation insert instead.
     */
    public final int updateLocation(GpsFix fix, ContentValues vals, boolean asSite) {
        int ownerRowId = asSite ? fix.siteRowId : fix.readingRowId;
        String field = asSite ? "SiteRowID" : "ReadingRowID";

        int rowId = -1;

        try {
            Cursor itemCursor = this.db.query("Locations", new String[]{"rowid"}, field + " = " + ownerRowId, null, null, null, null);

            try {
                if (itemCursor.moveToFirst()) {
                    rowId = itemCursor.getInt(0);
                    this.updateRow("Locations", rowId, vals);
                }
            } finally {
                if (itemCursor != null) {
                    try {
                        itemCursor.close();
                    } catch (Throwable ignore) {
                    }
                }

            }
        } catch (Exception e) {
            Log.e("b", "UpdateLocation(): " + e.getMessage());
        }

        return rowId;
    }

    /**
     * Matches on the site rowid and AppID and ignores prompt.rowId. On a match the stored rowid is
     * copied into the prompt before the update. Returns -1 when no row matches.
     */
    public final int updatePrompt(Prompt prompt, ContentValues vals) {
        int rowId = prompt.siteRowId;
        String where = "SiteRowID = " + rowId + " AND AppID = ?";

        // The local held the site rowid only to build the WHERE clause; from here on it holds the
        // result.
        rowId = -1;

        try {
            Cursor cursor = this.db.query("Prompts", new String[]{"rowid"}, where, new String[]{prompt.appId}, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    rowId = cursor.getInt(0);
                    prompt.rowId = rowId;
                    this.updateRow("Prompts", rowId, vals);
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignore) {
                    }
                }

            }
        } catch (Exception e) {
            Log.e("b", "UpdatePrompt(): " + e.getMessage());
        }

        return rowId;
    }

    /**
     * A reading with a known rowid is updated directly. One with rowId -1 is first looked up by
     * PromptRowID and Temporal, and the rowid found is stored on the reading. The rowid is
     * returned whatever updateRow reports, so the caller inserts only when no rowid is known or
     * found.
     */
    public final int updateReading(Reading reading, ContentValues vals) {
        int rowId = reading.rowId;
        if (rowId == -1) {
            try {
                String where = "PromptRowID = " + reading.promptRowId + " AND Temporal = " + reading.instance;
                Cursor itemCursor = this.db.query("Readings", new String[]{"rowid"}, where, null, null, null, null);

                try {
                    if (itemCursor.moveToFirst()) {
                        reading.rowId = itemCursor.getInt(0);
                    }
                } finally {
                    if (itemCursor != null) {
                        try {
                            itemCursor.close();
                        } catch (Throwable ignore) {
                        }
                    }

                }
            } catch (Exception e) {
                Log.e("b", "UpdateReading(): " + e.getMessage());
            }

            rowId = reading.rowId;
            if (rowId == -1) {
                return rowId;
            }
        }

        this.updateRow("Readings", rowId, vals);
        return rowId;
    }

    /**
     * Returns the number of rows changed: 0 when none has this rowid or the update throws.
     */
    public final int updateRow(String tableName, int rowId, ContentValues vals) {
        int count;

        try {
            count = this.db.update(tableName, vals, "rowid=" + rowId, null);
        } catch (Exception e) {
            Log.e("b", "UpdateContentValues(): " + e.getMessage());
            count = 0;
        }

        return count;
    }

    /**
     * Matches by site.surveyId and AppID, so site.surveyId must already hold the parent survey's
     * rowid. On a match the stored rowid is copied into site.rowId; with no match it returns -1.
     */
    public final int updateSite(SurveySite site, ContentValues vals) {
        int surveyRowId = site.surveyId;
        int rowId = -1;

        try {
            Cursor itemCursor = this.db.query("Sites", new String[]{"rowid"}, "SurveyRowID = " + surveyRowId + " AND AppID = ?", new String[]{site.appId}, null, null, null);

            try {
                if (itemCursor.moveToFirst()) {
                    rowId = itemCursor.getInt(0);
                    site.rowId = rowId;
                    this.updateRow("Sites", rowId, vals);
                }
            } finally {
                if (itemCursor != null) {
                    try {
                        itemCursor.close();
                    } catch (Throwable ignore) {
                    }
                }

            }
        } catch (Exception e) {
            Log.e("b", "UpdateSite(): " + e.getMessage());
        }

        return rowId;
    }

    /**
     * Looks the survey up by name, so it works before survey.rowId is known, and then writes the
     * found rowid back to the survey.
     */
    public final int updateSurveyByName(Survey survey, ContentValues vals) {
        int rowId = -1;

        try {
            Cursor itemCursor = this.db.query("Surveys", new String[]{"rowid"}, "SurveyName = ?", new String[]{survey.surveyName}, null, null, null);

            try {
                if (itemCursor.moveToFirst()) {
                    rowId = itemCursor.getInt(0);
                    survey.rowId = rowId;
                    this.updateRow("Surveys", rowId, vals);
                }
            } finally {
                if (itemCursor != null) {
                    try {
                        itemCursor.close();
                    } catch (Throwable ignore) {
                    }
                }

            }
        } catch (Exception e) {
            Log.e("b", "UpdateSurveyByName(): " + e.getMessage());
        }

        return rowId;
    }

    /**
     * SQLiteDatabase.insert returns -1 for a failed insert, and an exception is also mapped to -1,
     * so callers test only for -1. The long rowid is narrowed to int.
     */
    public final int insertRow(String tableName, ContentValues vals) {
        int rowId;

        try {
            rowId = (int) this.db.insert(tableName, null, vals);
        } catch (Exception e) {
            Log.e("b", "InsertContentValues(): " + e.getMessage());
            rowId = -1;
        }

        return rowId;
    }

    /**
     * Must run before any helper that uses db without opening it, such as insertRow, updateRow,
     * the delete methods or hasPictures.
     */
    public final void openWritableDatabase() {
        this.db = this.helper.getWritableDatabase();
    }

    /**
     * db keeps pointing at the closed handle, so the instance needs openWritableDatabase again
     * before it is reused.
     */
    public final void close() {
        if (this.db != null) {
            this.db.close();
        }
    }
}
