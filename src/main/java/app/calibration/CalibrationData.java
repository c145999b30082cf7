/*
 * Holds one calibration record in memory: id, serial, tag, note, timestamp, 11 rows of 6
 * coefficients and two offsets. setColumnValue fills it one database column at a time, using the
 * column's position in CalibrationColumns to pick the field. equals compares two records field by
 * field so that a stored row can be checked for change. getInstance keeps one shared record,
 * created on the first call.
 */
package app.calibration;

import java.util.ArrayList;
import java.util.Date;

import app.schema.CalibrationColumns;

public final class CalibrationData {
    public static CalibrationData instance = null;
    public int rowId = 0;
    public String serialNumber = null;
    public String tag = null;
    public String note = null;
    public Date timestamp = null;
    /**
     * These defaults stay in place when setColumnValue is given a stored offset of 0.
     */
    public double[] offsets = new double[]{2.5, -2.5};
    public ArrayList<double[]> coefficients = new ArrayList();

    /**
     * Fills 11 rows of 6 zeros, matching the 66 coefficient columns 5 to 70.
     */
    public CalibrationData() {
        for (int i = 0; i < 11; ++i) {
            this.coefficients.add(new double[6]);
        }
    }

    public static CalibrationData getInstance() {
        if (instance == null) {
            instance = new CalibrationData();
        }
        return instance;
    }

    /**
     * String.valueOf turns null into the text "null", so two nulls are equal and null also equals
     * the string "null".
     */
    public static boolean stringsEqual(String first, String second) {
        return String.valueOf(first).equals(String.valueOf(second));
    }

    /**
     * Looks the name up among the first 73 column definitions. A null or unknown name leaves the
     * record unchanged, and any exception during assignment is swallowed.
     */
    public final void setColumnValue(String columnName, String text, long longValue, double doubleValue) {
        int index = -1;
        if (columnName != null) {
            try {
                for (int i = 0; i < 73; ++i) {
                    if (columnName.equals(CalibrationColumns.columns[i].name)) {
                        index = i;
                        break;
                    }
                }
            }
            catch (Exception exception) {}
        }
        if (index < 0) return;
        try {
            if (index == 0) {
                this.rowId = (int)longValue;
                return;
            }
            if (index == 1) {
                this.serialNumber = text;
                return;
            }
            if (index == 2) {
                this.tag = text;
                return;
            }
            if (index == 3) {
                this.note = text;
                return;
            }
            if (index == 4) {
                // A value of 0 or less leaves the timestamp as it was.
                if (longValue <= 0) return;
                try {
                    this.timestamp = new Date(longValue);
                    return;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
            }
            if (index == 71) {
                if (doubleValue == 0) return;
                this.offsets[0] = doubleValue;
                return;
            }
            if (index == 72) {
                if (doubleValue == 0) return;
                this.offsets[1] = doubleValue;
                return;
            }
            // Columns 5..70 hold 11 rows of 6 coefficients
            int coefficientIndex = index - 5;
            this.coefficients.get(coefficientIndex / 6)[coefficientIndex % 6] = doubleValue;
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Compares serial, timestamp, note, tag, every coefficient and both offsets but not rowId, so
     * records with different ids can be equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof CalibrationData)) {
            return false;
        }
        CalibrationData other = (CalibrationData) o;
        if (!stringsEqual(this.serialNumber, other.serialNumber)) {
            return false;
        }
        if (this.timestamp == null ? other.timestamp != null : !this.timestamp.equals(other.timestamp)) {
            return false;
        }
        if (!stringsEqual(this.note, other.note)) {
            return false;
        }
        if (!stringsEqual(this.tag, other.tag)) {
            return false;
        }
        for (int i = 0; i < this.coefficients.size(); i++) {
            for (int j = 0; j < this.coefficients.get(i).length; j++) {
                if (this.coefficients.get(i)[j] != other.coefficients.get(i)[j]) {
                    return false;
                }
            }
        }
        if (this.offsets[0] != other.offsets[0]) {
            return false;
        }
        return this.offsets[1] == other.offsets[1];
    }
}
