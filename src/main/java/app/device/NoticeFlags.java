/*
 * Writes the whole flag set as one integer, replacing any earlier value, so bits must be combined
 * first: 1 | 4 gives 5.
 */
package app.device;

import app.prefs.PrefStore;

/**
 * The main screen's notice flags (pref1114): 1 no support-expiry notice, 2 no expired notice,
 * 4 skip the update prompt for the version stored in pref1115.
 */
public final class NoticeFlags {
    public static void setFlags(int flags) {
        PrefStore.putInt("pref1114", flags);
    }
}
