/*
 * Holds one measurement for a prompt: on and off values kept as strings, read and off timestamps,
 * a type, a remark and an optional GPS fix. It is built empty, from a cursor row or from a JSON
 * object. Its instance value, stored in the Temporal column, picks the prompt slot it fills and
 * leads its sort order.
 */
package app.data;

import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class Reading implements Comparable {
    public int rowId;
    public int promptRowId;
    public Date readDate;
    public int instance;
    public int readType;
    public String remark;
    public String offValue;
    public Date offTime;
    public String onValue;
    public GpsFix fix;

    /**
     * Sorts by descending instance, then by ascending readDate, with null dates after any real
     * date. Example: this.instance 2 against other.instance 0 gives Integer.compare(0, 2) = -1, so
     * instance 2 comes first. Throws ClassCastException for a non-Reading argument.
     */
    @Override
    public int compareTo(Object obj) {
        Reading other = (Reading) obj;
        int result = Integer.compare(other.instance, instance);
        if (result == 0) {
            if (readDate == null) {
                result = (other.readDate == null) ? 0 : 1;
            } else {
                result = (other.readDate == null) ? -1 : readDate.compareTo(other.readDate);
            }
        }
        return result;
    }

    /**
     * rowId -1 marks a reading that has no stored row yet.
     */
    public Reading() {
        this.rowId = -1;
    }

    /**
     * Date columns hold epoch milliseconds as longs; a null column is skipped, so the field stays
     * null.
     */
    public Reading(Cursor c) {
        this.rowId = -1;
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (!c.isNull(i)) {
                String columnName = c.getColumnName(i);
                try {
                    switch (columnName) {
                        case "rowid":
                            this.rowId = c.getInt(i);
                            break;
                        case "PromptRowID":
                            this.promptRowId = c.getInt(i);
                            break;
                        case "ReadDate":
                            this.readDate = c.isNull(i) ? null : new Date(c.getLong(i));
                            break;
                        case "OffValue":
                            this.offValue = c.isNull(i) ? null : c.getString(i);
                            break;
                        case "OffTime":
                            this.offTime = c.isNull(i) ? null : new Date(c.getLong(i));
                            break;
                        case "OnValue":
                            this.onValue = c.isNull(i) ? null : c.getString(i);
                            break;
                        case "ReadType":
                            this.readType = c.getInt(i);
                            break;
                        case "Remark":
                            this.remark = c.getString(i);
                            break;
                        case "Temporal":
                            this.instance = c.getInt(i);
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only the listed keys are read; readType, offTime and fix keep their defaults, and rowId
     * stays -1.
     */
    public Reading(JSONObject json) {
        this.rowId = -1;
        try {
            this.promptRowId = json.getInt("prompt_id");
        } catch (Exception e) {
            Log.d("Reading()", "Error getting prompt_id");
        }
        try {
            this.instance = json.getInt("instance");
        } catch (Exception e) {
            Log.d("Reading()", "Error getting instance");
        }
        try {
            // The date string must match this pattern, including milliseconds and a numeric zone
            // offset; if parsing fails, readDate stays null and the failure is only logged.
            this.readDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(json.getString("readdate"));
        } catch (Exception e) {
            Log.d("Reading()", "Error getting readdate");
        }
        try {
            this.onValue = json.getString("on_value");
        } catch (Exception e) {
            Log.d("Reading()", "Error getting on_value");
        }
        try {
            this.offValue = json.getString("off_value");
        } catch (Exception e) {
            Log.d("Reading()", "Error getting off_value");
        }
        try {
            this.remark = json.getString("remark");
        } catch (Exception e) {
            Log.d("Reading()", "Error getting remark");
        }
    }
}
