/*
 * Stand-in for the VoltTab calibration server that the app's calibration sync
 * (app.calibration.CalibrationSync) fetches CalFactors records from; the app names no real one. It
 * listens on loopback only and serves the records a run stores in it:
 *   GET <baseUrl>calibrations               every stored record
 *   GET <baseUrl>calibrations?serial=SERIAL the stored records of that meter serial
 * Each answer is a JSON array of records, each an object keyed by the CalFactors column names
 * (CalID, SerialNumber, Tag, Note, Timestamp in ms, Coef<row>_<i>, Offset0, Offset1), with the
 * values the app would store in that row. Anything else gets 404. CalibrationSync.baseUrl (system
 * property "calibration.baseUrl") points the app at it.
 */
package calibrationserver;

import android.content.ContentValues;

import app.calibration.CalibrationDao;
import app.calibration.CalibrationData;
import app.schema.CalibrationColumns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CalibrationServer implements AutoCloseable {
    private final HttpServer server;
    private final List<JSONObject> records = new ArrayList<>();
    /** Each request's path and query, in order. */
    public final List<String> calls = new ArrayList<>();

    public CalibrationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app's calibration-server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stores a record, with the column values the app keeps for it. */
    public synchronized void store(CalibrationData record) {
        ContentValues values = CalibrationDao.toContentValues(record);
        JSONObject json = new JSONObject();
        try {
            for (String name : values.keySet()) {
                json.put(name, values.get(name));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        records.add(json);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        JSONArray answer = new JSONArray();
        int status = 200;
        synchronized (this) {
            calls.add(query == null ? path : path + "?" + query);
            String serial = null;
            if (query != null && query.startsWith("serial=")) {
                serial = URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8);
            }
            if (!path.equals("/calibrations") || (query != null && serial == null)) {
                status = 404;
            } else {
                for (JSONObject record : records) {
                    if (serial == null || serial.equals(record.optString(CalibrationColumns.columns[1].name))) {
                        answer.put(record);
                    }
                }
            }
        }
        byte[] reply = (status == 200 ? answer.toString() : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 200 ? reply.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
