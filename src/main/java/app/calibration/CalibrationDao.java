/*
 * Stores calibration records in the CalFactors table of a SQLite database and reads them back.
 * insertAll turns each CalibrationData into ContentValues with toContentValues and tries an
 * insert. When the insert yields -1, it falls back to updateRecord, which reads the row with
 * loadById before and after the update to decide whether anything changed. All instances share one
 * CalibrationDbHelper, and the database field must be opened, as insertAll does, before loadById
 * or updateRecord is used. runInBackground hands a serial to a CalibrationTask on a new thread.
 */
package app.calibration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelsavik.android.mcmlibs.general.MyApplication;

import app.device.CalibrationTask;

import java.util.ArrayList;
import java.util.Iterator;

import app.schema.CalibrationColumns;

public final class CalibrationDao {
    public static final ArrayList cache = new ArrayList<>();
    public SQLiteDatabase database;
    public final CalibrationDbHelper dbHelper;

    /**
     * Creates the shared helper on first use while holding a lock on the helper class, so
     * concurrent constructors end up with the same instance.
     */
    public CalibrationDao() {
        CalibrationDbHelper helper;
        synchronized (CalibrationDbHelper.class) {
            if (CalibrationDbHelper.instance == null) {
                CalibrationDbHelper.instance = new CalibrationDbHelper(MyApplication.getAppContext());
            }
            helper = CalibrationDbHelper.instance;
        }
        this.dbHelper = helper;
    }

    /**
     * Returns how many records were inserted or changed, and an empty list returns 0 before any
     * database is opened. A failure on one record is printed and the loop moves on to the next,
     * and the database is closed in every case.
     */
    public static int insertAll(ArrayList<CalibrationData> list) {
        if (list.size() == 0) {
            return 0;
        }
        CalibrationDao dao = new CalibrationDao();
        int count = 0;
        try {
            dao.database = dao.dbHelper.getWritableDatabase();
            Iterator iterator = list.iterator();
            do {
                if (!iterator.hasNext()) break;
                CalibrationData data = (CalibrationData)iterator.next();
                try {
                    ContentValues values = toContentValues(data);
                    int rowId = -1;
                    try {
                        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, for
                        // example when the primary key already exists, and a thrown exception also
                        // leaves rowId at -1.
                        rowId = (int) dao.database.insert("CalFactors", null, values);
                    }
                    catch (Exception exception) {}
                    if (rowId == -1) {
                        // Row already present: fall back to an update
                        try {
                            // updateRecord returns 0 when the stored row reads back unchanged, so
                            // an identical duplicate adds nothing to the count.
                            count += dao.updateRecord(values);
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        continue;
                    }
                    ++count;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            } while (true);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            dao.close();
        }
        return count;
    }

    /**
     * Maps a record to ContentValues keyed by the CalibrationColumns names. Columns 0 to 4 hold
     * id, serial, tag, note and the timestamp in milliseconds (null when absent), and a null
     * record gives null.
     */
    public static ContentValues toContentValues(CalibrationData data) {
        if (data == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        ColumnDef[] columns = CalibrationColumns.columns;
        values.put(columns[0].name, Integer.valueOf(data.rowId));
        values.put(columns[1].name, data.serialNumber);
        values.put(columns[2].name, data.tag);
        values.put(columns[3].name, data.note);
        values.put(columns[4].name, data.timestamp == null ? null : Long.valueOf(data.timestamp.getTime()));
        // Coefficients fill the columns following the fixed ones, in row order
        int index = 5;
        Iterator iterator = data.coefficients.iterator();
        while (iterator.hasNext()) {
            // With 11 rows of 6 the indexes run from 5 to 70, so row 1, element 3 lands in column
            // 5 + 6 + 3 = 14.
            for (double value : (double[]) iterator.next()) {
                values.put(CalibrationColumns.columns[index].name, Double.valueOf(value));
                index++;
            }
        }
        ColumnDef[] offsetColumns = CalibrationColumns.columns;
        // Offsets go to columns 71 and 72, right after the 66 coefficient columns.
        values.put(offsetColumns[71].name, Double.valueOf(data.offsets[0]));
        values.put(offsetColumns[72].name, Double.valueOf(data.offsets[1]));
        return values;
    }

    /**
     * A null serial starts nothing. Each call otherwise starts a new thread.
     */
    public static void runInBackground(String serial, boolean sync) {
        if (serial == null) return;
        new Thread(new CalibrationTask(sync, serial)).start();
    }

    /**
     * Does nothing when no database was opened on this instance.
     */
    public final void close() {
        SQLiteDatabase database = this.database;
        if (database == null) return;
        database.close();
    }

    /**
     * Reads the row whose id column equals id, limited to one row. Each column is read as text,
     * long and double, ignoring whichever conversions fail, and setColumnValue keeps the one that
     * fits the column. A failed query or no match returns a fresh default record with rowId 0 and
     * offsets 2.5 and -2.5.
     */
    public final CalibrationData loadById(int id) {
        CalibrationData calibrationData = new CalibrationData();
        Cursor cursor = null;
        try {
            try {
                cursor = this.database.query(false, "CalFactors", CalibrationColumns.names(), CalibrationColumns.columns[0].name + "=" + id, null, null, null, null, "1");
            }
            catch (Exception exception) {
                exception.printStackTrace();
                Log.d("b", "SQLTest: Error query failed. Exception - " + exception.getMessage());
                cursor = null;
            }
            String message;
            if (cursor == null || !cursor.moveToFirst()) {
                message = "SQLTest: Cursor empty or null";
            } else {
                Log.d("b", "SQLTest: Cursor has results");
                int column = 0;
                do {
                    if (column >= cursor.getColumnCount()) {
                        message = "SQLTest: vtc retrieved. SerialNumber=" + calibrationData.serialNumber;
                        break;
                    }
                    String columnName = cursor.getColumnName(column);
                    String text = null;
                    try {
                        text = cursor.getString(column);
                    }
                    catch (Exception exception) {}
                    long longValue = 0L;
                    try {
                        longValue = cursor.getLong(column);
                    }
                    catch (Exception exception) {}
                    double doubleValue = 0.0;
                    try {
                        doubleValue = cursor.getDouble(column);
                    }
                    catch (Exception exception) {}
                    calibrationData.setColumnValue(columnName, text, longValue, doubleValue);
                    ++column;
                } while (true);
            }
            Log.d("b", message);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            // The cursor is closed even when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return calibrationData;
    }

    /**
     * Returns 0 when loading or updating throws, and also when the row read afterwards equals the
     * one read before. Otherwise it returns the row count from update.
     */
    public final int updateRecord(ContentValues contentValues) {
        String idColumn;
        CalibrationData calibrationData;
        int updated;
        try {
            idColumn = CalibrationColumns.columns[0].name;
            calibrationData = this.loadById(contentValues.getAsInteger(idColumn));
            updated = this.database.update("CalFactors", contentValues, idColumn + "=" + contentValues.getAsString(idColumn), null);
        }
        catch (Exception exception) {
            return 0;
        }
        // A row that reads back unchanged counts as not updated
        try {
            if (calibrationData.equals(this.loadById(contentValues.getAsInteger(idColumn)))) return 0;
        }
        catch (Exception exception) {}
        return updated;
    }
}
