/*
 * Installs multidex support by calling MultiDex.install on the given context. vmHasMultidexSupport
 * is true from API 21 on, and installedApks is a shared set of APK files.
 */
package app.multidex;

import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

import java.io.File;
import java.util.HashSet;

/**
 * Legacy multidex set-up through androidx.multidex: ART (API 21+) loads all dex files itself.
 */
public final class MultiDexHelper {
    public static final HashSet<File> installedApks = new HashSet<>();
    public static final boolean vmHasMultidexSupport = Build.VERSION.SDK_INT >= 21;

    public static void installFromSource(Context context, File sourceApk, File dataDir) {
        MultiDex.install(context);
    }
}
