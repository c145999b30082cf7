package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;

import com.google.android.material.internal.ThemeEnforcement;
import com.pelsavik.android.mcmlibs.general.MyApplication;

/**
 * The app's preference store ("prefstorage"): b/c/d read a String/boolean/int, e/f/g write them,
 * i removes a key; q tells whether a network connection is up.
 */
public final class l_2 {
    /** File mode of the prefs store (MODE_PRIVATE). */
    public static final int G = 0;
    /** Hex digits, for hex dumps. */
    public static final char[] I = "0123456789ABCDEF".toCharArray();

    public static SharedPreferences prefs() {
        return MyApplication.getAppContext().getSharedPreferences("prefstorage", G);
    }

    public static String b(String key) {
        return prefs().getString(key, "");
    }

    public static boolean c(String key) {
        return prefs().getBoolean(key, false);
    }

    public static int d(String key) {
        return prefs().getInt(key, 0);
    }

    public static void e(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void f(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void g(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void i(String key) {
        prefs().edit().remove(key).apply();
    }

    public static boolean q() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Column names of the Surveys table. */
    public static String[] a() {
        String[] names = new String[SurveyColumns.COLUMNS.length];
        for (int i = 0; i < names.length; i++) names[i] = SurveyColumns.COLUMNS[i].name;
        return names;
    }

    public static TypedArray r(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return ThemeEnforcement.obtainStyledAttributes(context, set, attrs, defStyleAttr, defStyleRes);
    }
}
