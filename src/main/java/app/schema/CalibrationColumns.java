/*
 * Lays out the CalFactors table as a fixed array of 73 column definitions built once in a static
 * block, and names() lists their names in index order.
 */
package app.schema;

import app.calibration.ColumnDef;

/**
 * Columns of the CalFactors table: 0 id, 1 serial number, 2 tag, 3 note, 4 timestamp (ms),
 * 5..70 the coefficients (11 rows of 6), 71 and 72 the two offsets (added in version 2).
 */
public final class CalibrationColumns {
    public static final ColumnDef[] columns = new ColumnDef[73];

    static {
        columns[0] = new ColumnDef("CalID", "INTEGER");
        columns[1] = new ColumnDef("SerialNumber", "TEXT");
        columns[2] = new ColumnDef("Tag", "TEXT");
        columns[3] = new ColumnDef("Note", "TEXT");
        columns[4] = new ColumnDef("Timestamp", "INTEGER");
        for (int i = 5; i <= 70; i++) {
            // Index i maps to row (i-5)/6 and column (i-5)%6: i = 5 gives Coef0_0, i = 11 gives
            // Coef1_0 and i = 70 gives Coef10_5.
            columns[i] = new ColumnDef("Coef" + (i - 5) / 6 + "_" + (i - 5) % 6, "REAL");
        }
        columns[71] = new ColumnDef("Offset0", "REAL");
        columns[72] = new ColumnDef("Offset1", "REAL");
    }

    public static String[] names() {
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) names[i] = columns[i].name;
        return names;
    }
}
