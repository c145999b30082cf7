/*
 * Static helpers that pass straight through to AppUtils: one builds a file path from a directory,
 * a name and an extension, and the other returns the app's version name.
 */
package util;

import android.app.Activity;

/** File path and version helpers: the same as app.util.AppUtils. */
public final class FileHelper {

	/** &lt;app storage&gt;/dir/name+ext. */
	public static String buildPath(String dir, String name, String ext) {
		return app.util.AppUtils.buildPath(dir, name, ext);
	}

	/** The version name of the installed app. */
	public static String productInfo(Activity activity) {
		return app.util.AppUtils.getAppVersion(activity);
	}
}
