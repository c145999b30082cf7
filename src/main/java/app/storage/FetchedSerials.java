/*
 * Keeps no state of its own: needsSync marks a serial in CalibrationDao.cache and reports whether
 * this is the first request for it.
 */
package app.storage;

import app.calibration.CalibrationDao;

/**
 * Decides whether a meter's calibration is fetched from the calibration server before it is
 * loaded: once per serial while the app runs. DelayedTask removes a serial from the cache to
 * force another fetch.
 */
public final class FetchedSerials {

    private FetchedSerials() {
    }

    @SuppressWarnings("unchecked")
    public static boolean needsSync(String serial) {
        // The check and the add run under one lock on the cache, so two needsSync calls with the
        // same serial cannot both get true.
        synchronized (CalibrationDao.cache) {
            if (CalibrationDao.cache.contains(serial)) {
                return false;
            }
            CalibrationDao.cache.add(serial);
            return true;
        }
    }
}
