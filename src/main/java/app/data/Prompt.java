/*
 * Represents a survey prompt together with its sensor configuration and up to three readings, each
 * placed in a slot chosen by the reading's instance value. A prompt is built from a cursor row
 * (prompt and configuration columns share one row and are mapped by exact name), from a JSON
 * object (each key read on its own so a missing key is logged and skipped), or empty.
 * assignReading is the single place that fills the reading slots and stamps readings with this
 * prompt's rowId; setReadings and the JSON constructor both go through it. Prompts sort by
 * ascending promptId.
 */
package app.data;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Prompt implements Comparable {
    /**
     * Slot for instance 1; firstReading holds instance 0 and laterReading any other instance.
     */
    public Reading secondReading;
    public Reading laterReading;
    public Reading firstReading;
    public SensorConfig config;
    public String name;
    public int rowId;
    public int promptId;
    public int siteRowId;
    public String appId;
    public String guid = null;
    public Integer routeHistoryId = null;
    public String routeHistoryGuid = null;
    public String frequency = null;
    public int cfgId;
    public int cfgTp;

    /**
     * The config object is created before the column loop because configuration columns are
     * written straight into it; integer flag columns become true only for the value 1.
     */
    public Prompt(Cursor c) {
        config = new SensorConfig();
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (!c.isNull(i)) {
                String columnName = c.getColumnName(i);
                try {
                    switch (columnName) {
                        case "rowid":
                            rowId = c.getInt(i);
                            break;
                        case "SiteRowID":
                            siteRowId = c.getInt(i);
                            break;
                        case "AppID":
                            appId = c.getString(i);
                            break;
                        case "PromptID":
                            promptId = c.getInt(i);
                            break;
                        case "GUID":
                            guid = c.getString(i);
                            break;
                        case "RouteHistoryID":
                            routeHistoryId = c.getInt(i);
                            break;
                        case "RouteHistoryGUID":
                            routeHistoryGuid = c.getString(i);
                            break;
                        case "Frequency":
                            frequency = c.getString(i);
                            break;
                        case "Name":
                            name = c.getString(i);
                            break;
                        case "CfgID":
                            cfgId = c.getInt(i);
                            break;
                        case "CfgTP":
                            cfgTp = c.getInt(i);
                            break;
                        case "ConfigAppID":
                            config.appId = c.getString(i);
                            break;
                        case "DotMandated":
                            config.dotMandated = (c.getInt(i) == 1);
                            break;
                        case "NormallyNeg":
                            config.normallyNeg = (c.getInt(i) == 1);
                            break;
                        case "Display_mV":
                            config.displayMillis = (c.getInt(i) == 1);
                            break;
                        case "Calculated":
                            config.calculated = (c.getInt(i) == 1);
                            break;
                        case "Style":
                            config.style = c.getInt(i);
                            break;
                        case "Source":
                            config.source = c.getInt(i);
                            break;
                        case "Range":
                            config.voltageRange = c.getInt(i);
                            break;
                        // Column order decides the multiplier pair: ShuntMultiplier 500 then
                        // OrigMultiplier 500 leaves orig 500, but OrigMultiplier 500 then
                        // ShuntMultiplier 500 sets orig 500 and then clears it back to 0.
                        case "ShuntMultiplier":
                            config.setShuntMultiplier(c.getDouble(i));
                            break;
                        case "OrigMultiplier":
                            config.setOrigMultiplier(c.getDouble(i));
                            break;
                        // The same order rule holds for ElectrodeOffset and OrigOffset through
                        // their setters.
                        case "ElectrodeOffset":
                            config.setElectrodeOffset(c.getDouble(i));
                            break;
                        case "OrigOffset":
                            config.setOrigOffset(c.getDouble(i));
                            break;
                        case "FlagMax":
                            config.flagMax = c.getDouble(i);
                            break;
                        case "FlagMin":
                            config.flagMin = c.getDouble(i);
                            break;
                        case "FlagPct":
                            config.flagPct = c.getInt(i);
                            break;
                        case "FlagMaxOff":
                            config.flagMaxOff = c.getDouble(i);
                            break;
                        case "FlagMinOff":
                            config.flagMinOff = c.getDouble(i);
                            break;
                        case "FlagPctOff":
                            config.flagPctOff = c.getInt(i);
                            break;
                        case "FlagMaxDiff":
                            config.flagMaxDiff = c.getDouble(i);
                            break;
                        case "FlagMinDiff":
                            config.flagMinDiff = c.getDouble(i);
                            break;
                        case "HelpText":
                            config.helpText = c.getString(i);
                            break;
                        case "Dirty":
                            config.dirty = (c.getInt(i) == 1);
                            break;
                    }
                } catch (Exception e) {
                    // Columns that cannot be read are skipped
                }
            }
        }
    }

    /**
     * A null reading is ignored; otherwise its promptRowId is overwritten and it replaces whatever
     * reading already sat in its slot. Instance 0 goes to first, 1 to second, and every other
     * value, negatives included, to later.
     */
    public final void assignReading(Reading r) {
        if (r != null) {
            r.promptRowId = rowId;
            if (r.instance == 0) {
                firstReading = r;
            } else if (r.instance == 1) {
                secondReading = r;
            } else {
                laterReading = r;
            }
        }
    }

    @Override
    public int compareTo(Object obj) {
        // Throws ClassCastException if compared with anything that is not a Prompt.
        Prompt other = (Prompt) obj;
        return Integer.compare(promptId, other.promptId);
    }

    public Prompt() {
        config = new SensorConfig();
    }

    /**
     * Every field is read in its own try, so a missing or mistyped key only logs and leaves that
     * field at its default.
     */
    public Prompt(JSONObject json) {
        config = new SensorConfig();
        try {
            promptId = json.getInt("id");
        } catch (Exception e) {
            Log.d("Prompt()", "Error getting id");
        }
        try {
            appId = json.getString("appid");
        } catch (Exception e) {
            Log.d("Prompt()", "Error getting appid");
        }
        try {
            cfgId = json.getInt("cfgid");
        } catch (Exception e) {
            Log.d("Prompt()", "Error getting cfgid");
        }
        try {
            cfgTp = json.getInt("cfgtp");
        } catch (Exception e) {
            Log.d("Prompt()", "Error getting cfgtp");
        }
        try {
            name = json.getString("name");
        } catch (Exception e) {
            Log.d("Prompt()", "Error getting name");
        }
        try {
            // The default config from the line above survives when "config" is absent or fails to
            // parse.
            config = new SensorConfig(json.getJSONObject("config"));
        } catch (Exception e) {
            Log.d("Prompt()", "Error getting config");
        }
        try {
            json.getInt("predom");
        } catch (Exception e) {
            Log.d("Prompt()", "Error getting predom");
        }
        try {
            // Readings are assigned as they are read, so an error at element i keeps the readings
            // before it and drops the rest.
            JSONArray readings = json.getJSONArray("readings");
            for (int i = 0; i < readings.length(); i++) {
                JSONObject readObject = readings.getJSONObject(i);
                assignReading(new Reading(readObject));
            }
        } catch (Exception e) {
            // A missing or malformed readings array is ignored
        }
    }

    /**
     * The copy gets its own SensorConfig filled by copyFrom, so editing the copy's config leaves
     * the original untouched. It carries no readings, and rowId, siteRowId, the route-history
     * fields and frequency stay at constructor defaults.
     */
    @Override
    public Prompt clone() {
        Prompt newPrompt = new Prompt();
        newPrompt.promptId = promptId;
        newPrompt.appId = appId;
        newPrompt.guid = guid;
        newPrompt.cfgId = cfgId;
        newPrompt.cfgTp = cfgTp;
        newPrompt.name = name;
        newPrompt.config.copyFrom(config);
        newPrompt.laterReading = null;
        newPrompt.firstReading = null;
        return newPrompt;
    }

    /**
     * Builds a new list on each call, ordered later, second, first, with 0 to 3 entries; an empty
     * list means no readings.
     */
    public final ArrayList<Reading> getReadings() {
        ArrayList<Reading> readingsList = new ArrayList<>();
        if (laterReading != null) {
            readingsList.add(laterReading);
        }
        if (secondReading != null) {
            readingsList.add(secondReading);
        }
        if (firstReading != null) {
            readingsList.add(firstReading);
        }
        return readingsList;
    }

    public final boolean hasLaterReading() {
        return laterReading != null;
    }

    /**
     * All three slots are cleared first, so any slot not filled by r ends up null; if two readings
     * share a slot, the one that comes later in the list wins. Each element must be a Reading or
     * the loop throws ClassCastException.
     */
    public final void setReadings(ArrayList r) {
        laterReading = null;
        secondReading = null;
        firstReading = null;
        Iterator<Reading> iterator = r.iterator();
        while (iterator.hasNext()) {
            assignReading(iterator.next());
        }
    }
}
