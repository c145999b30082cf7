/*
 * Wraps the app-wide prefstorage SharedPreferences so callers read and write values by key through
 * static methods, and each call fetches the store from the application context. Readers return a
 * fixed default when a key is missing. Writers commit with apply, so a later read in the same
 * process sees the new value while the disk write may still be pending. It also holds unrelated
 * helpers: a connectivity check, the Surveys column names and a styled-attribute pass-through.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;

import app.database.SurveyColumns;

import com.google.android.material.internal.ThemeEnforcement;
import com.pelsavik.android.mcmlibs.general.MyApplication;

/**
 * The app's preference store ("prefstorage"): getString/getBoolean/getInt read a value,
 * putString/putBoolean/putInt write one, remove drops a key; isNetworkConnected tells whether a
 * network connection is up.
 */
public final class PrefStore {
    /** File mode of the prefs store. */
    public static final int PREFS_MODE = Context.MODE_PRIVATE;
    /** Hex digits, for hex dumps. */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static SharedPreferences prefs() {
        return MyApplication.getAppContext().getSharedPreferences("prefstorage", PREFS_MODE);
    }

    public static String getString(String key) {
        // A missing key reads as the empty string here, false in getBoolean and 0 in getInt, so a
        // caller cannot tell a missing key from a stored default.
        return prefs().getString(key, "");
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as not
        // connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Column names of the Surveys table. */
    public static String[] surveyColumnNames() {
        String[] names = new String[SurveyColumns.COLUMNS.length];
        // Names follow SurveyColumns.COLUMNS order, one for each column.
        for (int i = 0; i < names.length; i++) names[i] = SurveyColumns.COLUMNS[i].name;
        return names;
    }

    public static TypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return ThemeEnforcement.obtainStyledAttributes(context, set, attrs, defStyleAttr, defStyleRes);
    }
}
