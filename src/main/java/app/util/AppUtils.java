/*
 * Static helpers shared across the app: paths under the app's external files folder, null-safe
 * equality, and a check that the caller is on a Handler's thread.
 */
package app.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelsavik.android.mcmlibs.general.MyApplication;

import java.io.File;

/**
 * File path and version helpers, plus two small checks: the APK download name prefix and folder,
 * and paths of the form &lt;app storage&gt;/&lt;dir&gt;/&lt;name&gt;&lt;ext&gt;.
 */
public final class AppUtils {
    /** File name prefix of a downloaded update APK; set by app.settings.UpdateSettings.setup. */
    public static String apkPrefix = "update";
    /** Folder of the downloaded update APKs. */
    public static String downloadDir = "Download";

    /** &lt;app storage&gt;/dir/name+ext; the folder is created when missing. */
    public static String buildPath(String dir, String name, String ext) {
        // Example: dir "vmlite", name "w1" and ext ".csv" give <app storage>/vmlite/w1.csv. ext is
        // appended as given, so it carries its own dot.
        File folder = new File(MyApplication.getAppContext().getExternalFilesDir(null), dir);
        // mkdirs also creates missing parent folders; the path is returned whatever mkdirs
        // reports.
        folder.mkdirs();
        return new File(folder, name + ext).getAbsolutePath();
    }

    public static String getFilePath(String dir, String name, String ext) {
        return buildPath(dir, name, ext);
    }

    public static String getAppVersion(Activity activity) {
        return attrs.VersionInfo.getVersionName(activity);
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls count as equal, and a null is never equal to a non-null value.
        return a == b || (a != null && a.equals(b));
    }

    /** Throws IllegalStateException unless called on the handler's thread. */
    public static void checkHandlerThread(Handler handler) {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Must be called on the handler thread");
        }
    }
}
