/*
 * Runs a calibration job chosen by kind, on whatever thread executes this Runnable. The load path
 * reads the newest CalFactors row for a meter serial from local SQLite and copies each column into
 * the shared CalibrationData instance. When no row is found and the device is online, it fetches
 * that serial through CalibrationSync and queues a background reload. When offline, it hands a
 * DelayedTask to ConnectivityCallbacks, guarded by the static CalibrationDao.cache list.
 */
package app.device;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import app.calibration.CalibrationDao;
import app.calibration.CalibrationData;
import app.calibration.ColumnDef;
import app.calibration.CalibrationSync;
import app.math.ConnectivityCallbacks;
import app.schema.CalibrationColumns;

import java.util.ArrayList;

/**
 * kind 0 syncs all calibrations, kind 1 starts a LicenseTask, and any other kind loads the newest
 * calibration row for the meter serial in target.
 */
public final class CalibrationTask implements Runnable {

    /**
     * Holds the LicensedActivity or the serial String, depending on the constructor. The load path
     * casts it to String, so the activity constructor suits only kinds 0 and 1.
     */
    public final Object target;
    /**
     * For kind 0, decides whether a toast is shown. On the load path, it requests a sync of the
     * serial before reading, when the network is up.
     */
    public final boolean flag;
    public final int kind;

    public CalibrationTask(LicensedActivity host, boolean updateOnly, int idx) {
        kind = idx;
        target = host;
        flag = updateOnly;
    }

    /**
     * This constructor always uses kind 2, with target holding a meter serial.
     */
    public CalibrationTask(boolean sync, String serial) {
        kind = 2;
        flag = sync;
        target = serial;
    }

    @Override
    public void run() {
        int kind = this.kind;

        switch (kind) {
            case 0: {
                int syncCount = CalibrationSync.syncAll();

                // A count of -1 shows nothing. A count of 0 shows the up-to-date message, and any
                // positive count, such as 3, shows the updated one.
                if (syncCount != -1 && flag) {
                    StringBuilder message = new StringBuilder();
                    boolean changed = syncCount > 0;
                    message.append(changed ?
                            "VoltTab calibrations updated" : "VoltTab calibrations are up-to-date");
                    LicensedActivity activity = (LicensedActivity) target;
                    // The toast is posted through runOnUiThread because it must be created on the
                    // UI thread, while run may execute on another thread.
                    activity.uiActivity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
                }
                return;
            }

            case 1:
                // Passes this task, not target, to the LicenseTask.
                new LicenseTask(this, 0).start();
                return;

            default: {
                // The pre-load sync runs only when flag is set and the device is online, and its
                // result is ignored.
                if (flag && app.prefs.PrefStore.isNetworkConnected())
                    CalibrationSync.syncOne((String) target, flag);

                CalibrationData cal = CalibrationData.getInstance();
                CalibrationDao helper = new CalibrationDao();
                Cursor cursor = null;

                try {
                    SQLiteDatabase db = helper.database = helper.dbHelper.getWritableDatabase();

                    try {
                        String[] qry = CalibrationColumns.names();
                        ColumnDef[] list = CalibrationColumns.columns;
                        int selIdx = 1;
                        // The query filters on column 1, sorts column 4 descending and uses a
                        // limit of "1", so only the newest row for this serial is read.
                        String selection = list[selIdx].name + "=?";

                        int orderByIdx = 4;
                        String orderBy = list[orderByIdx].name + " DESC";
                        String serial = (String) target;

                        cursor = db.query(false, "CalFactors", qry, selection, new String[]{serial}, null, null, orderBy, "1");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d("b", "SQLTest: Error query failed. Exception - " + ex.getMessage());
                        // A failed query is treated like an empty result, so the sync or deferral
                        // logic below still runs.
                        cursor = null;
                    }

                    if (cursor == null || !cursor.moveToFirst()) {
                        Log.d("b", "SQLTest: Cursor empty or null");
                        helper.close();

                        if (app.prefs.PrefStore.isNetworkConnected()) {
                            // This sync is always requested with true, whatever flag holds.
                            int res = CalibrationSync.syncOne((String) target, true);

                            // A positive sync result queues another load of the same serial in the
                            // background.
                            if (res > 0)
                                CalibrationDao.runInBackground((String) target, false);

                        } else {
                            DelayedTask task = null;
                            String serial = (String) target;

                            if (serial != null) {
                                ArrayList<String> cache = CalibrationDao.cache;

                                // The cache queues each serial at most once. A repeated miss passes a
                                // null task to addCallback.
                                if (!cache.contains(serial)) {
                                    // Nothing in this class removes a serial from the shared
                                    // cache.
                                    cache.add(serial);
                                    task = new DelayedTask(serial, 2);
                                }
                            }
                            // Also runs with a null task when the serial itself is null.
                            ConnectivityCallbacks.addCallback(task);
                        }

                    } else {
                        Log.d("b", "SQLTest: Cursor has results");

                        for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                            String name = cursor.getColumnName(idx);
                            String sv = null;
                            long iv = 0L;
                            double dv = 0.0D;

                            // Each getter is tried on its own. A column that fails one conversion
                            // keeps the default null, 0 or 0.0 for that form while the other forms
                            // are still filled, and setColumnValue receives all three.
                            try {
                                sv = cursor.getString(idx);
                            } catch (Exception exx) {
                            }

                            try {
                                iv = cursor.getLong(idx);
                            } catch (Exception exx) {
                            }

                            try {
                                dv = cursor.getDouble(idx);
                            } catch (Exception exx) {
                            }

                            cal.setColumnValue(name, sv, iv, dv);
                        }
                        Log.d("b", "SQLTest: vtc retrieved. SerialNumber=" + cal.serialNumber);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Closing in finally releases the cursor and helper even when the query, the
                    // copy loop or a sync throws.
                    if (cursor != null) cursor.close();
                    helper.close();
                }
            }
        }
    }
}
