/*
 * Reads the installed app's version name through the PackageManager and returns null instead of
 * throwing when the package lookup fails.
 */
package attrs;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version-name helper.
 */
public final class VersionInfo {
    /** The versionName of the installed app, or null when it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for the basic PackageInfo only.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
