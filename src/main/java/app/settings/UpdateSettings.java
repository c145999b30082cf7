/*
 * Stores the app tag and copies it into AppUtils.apkPrefix. The download directory and default
 * kind are replaced only when non-null, so a null argument keeps the earlier value.
 */
package app.settings;

/**
 * Storage set-up of the main screen (the app tag names the downloaded APKs) and whether the
 * calibration update check already ran in this process.
 */
public final class UpdateSettings {
    public static String tag;
    public static String defaultKind = "Download";
    public static boolean updatesChecked = false;

    public static void setup(String appTag, String dir, String kind) {
        tag = appTag;
        app.util.AppUtils.apkPrefix = appTag;
        if (dir != null) app.util.AppUtils.downloadDir = dir;
        if (kind != null) defaultKind = kind;
    }
}
