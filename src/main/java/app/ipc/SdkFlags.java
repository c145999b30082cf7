package app.ipc;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Class used for handling build-dependent attributes.
 */
public abstract class SdkFlags {

    /**
     * {@link PendingIntent#FLAG_MUTABLE} on Android 12 (SDK 31) and later,
     * including its previews on SDK 30; 0 on older versions.
     */
    public static final int MUTABLE_FLAG =
        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE
            : (Build.VERSION.SDK_INT >= 30
                && Build.VERSION.CODENAME.length() == 1
                && Build.VERSION.CODENAME.charAt(0) >= 'S'
                && Build.VERSION.CODENAME.charAt(0) <= 'Z'
        ) ? PendingIntent.FLAG_MUTABLE
            : 0;
}
