/*
 * Opens the Calibration database at version 2 and defines the CalFactors table from the first 73
 * CalibrationColumns definitions. onCreate builds the whole table for a new database, while
 * onUpgrade brings a version 1 table up to date.
 */
package app.calibration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.schema.CalibrationColumns;

public final class CalibrationDbHelper
        extends SQLiteOpenHelper {
    public static CalibrationDbHelper instance;

    public CalibrationDbHelper(Context context) {
        super(context, "Calibration", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        StringBuilder stringBuilder;
        try {
            Log.d("b", "onCreate disable WAL journal mode");
            // A failure to switch off write-ahead logging is only logged, and the table is still
            // created.
            database.disableWriteAheadLogging();
        }
        catch (IllegalStateException e) {
            Log.e("b", "onCreate error:" + e.getMessage());
        }
        // Column 0 becomes the integer primary key, so a second insert with the same id fails and
        // insertAll turns to an update.
        stringBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS CalFactors (" + CalibrationColumns.columns[0].name + " INTEGER PRIMARY KEY");
        for (int i = 1; i <= 72; ++i) {
            stringBuilder.append(", ").append(CalibrationColumns.columns[i].name).append(" ").append(CalibrationColumns.columns[i].type);
        }
        stringBuilder.append(");");
        Log.d("b", "onCreate sql: " + stringBuilder);
        database.execSQL(stringBuilder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d("b", "onUpgrade called oldVersion/newVersion: " + oldVersion + "/" + newVersion);
        // Version 1 lacked the two offset columns 71 and 72, and any other pair of versions
        // changes nothing.
        if (oldVersion == 1 && newVersion == 2) {
            database.execSQL("ALTER TABLE CalFactors ADD COLUMN " + CalibrationColumns.columns[71].name + " " + CalibrationColumns.columns[71].type);
            database.execSQL("ALTER TABLE CalFactors ADD COLUMN " + CalibrationColumns.columns[72].name + " " + CalibrationColumns.columns[72].type);
        }
    }
}
