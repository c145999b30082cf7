/*
 * syncAll and syncOne each build a request path and hand it to fetch. fetch GETs that path from
 * baseUrl and reads the whole body. It then maps each JSON object onto a CalibrationData by the
 * CalFactors column names and passes the list to CalibrationDao.insertAll. Every failure along
 * that path collapses to -1.
 */
package app.calibration;

import app.calibration.CalibrationDao;
import app.calibration.CalibrationData;
import app.schema.CalibrationColumns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Calibration sync for the VoltTab meters: fetches CalFactors records from the calibration server
 * and stores them with CalibrationDao.insertAll. Results: -1 error (nothing posted), 0 up to date,
 * above 0 the number of calibration records inserted or changed.
 * <p>
 * Wire format: GET baseUrl + "calibrations" (every record) or "calibrations?serial=SERIAL" (one
 * meter's records) answers a JSON array of records, each an object keyed by the CalFactors column
 * names (app.schema.CalibrationColumns), read the same way as a CalFactors row.
 */
public final class CalibrationSync {
    /**
     * Base URL of the calibration server; the system property "calibration.baseUrl" sets it. The
     * app names no calibration server, so by default it is empty and both syncs report -1.
     */
    public static String baseUrl = System.getProperty("calibration.baseUrl", "");

    public static int syncAll() {
        return fetch("calibrations");
    }

    /**
     * String.valueOf turns a null serial into the text "null" before it is encoded.
     */
    public static int syncOne(String serial, boolean force) {
        try {
            // The serial is URL-encoded as UTF-8, so for example "A 1" is sent as "A+1".
            return fetch("calibrations?serial=" + URLEncoder.encode(String.valueOf(serial), "UTF-8"));
        } catch (Exception e) {
            return -1;
        }
    }

    private static int fetch(String path) {
        // The baseUrl check comes first, so no connection is opened when it is unset.
        if (baseUrl == null || baseUrl.isEmpty()) {
            return -1;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Connect and read each get 10 s. A timeout throws and the catch below turns it into
            // -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 returns -1 before the body is read. The finally block
            // still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads until read reports no more bytes. The body is decoded as UTF-8 only after
                // it has been read in full.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONArray records = new JSONArray(body.toString("UTF-8"));
            ArrayList<CalibrationData> list = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                CalibrationData data = new CalibrationData();
                for (String name : CalibrationColumns.names()) {
                    // Only columns present in the record are set. Each value is passed as a
                    // string, a long and a double, which default to null, 0 and 0.
                    if (record.has(name)) {
                        data.setColumnValue(name, record.optString(name, null), record.optLong(name), record.optDouble(name, 0));
                    }
                }
                // A record with none of the known columns is still added, as an empty
                // CalibrationData.
                list.add(data);
            }
            // Callers get insertAll's return value unchanged.
            return CalibrationDao.insertAll(list);
        } catch (Exception e) {
            // Network, JSON and insert errors all end up here and give -1.
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
