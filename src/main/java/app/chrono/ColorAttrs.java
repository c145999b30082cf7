package app.chrono;

/**
 * Calibration sync for the VoltTab meters. Results: -1 error (nothing posted), 0 up to date,
 * above 0 the number of calibration records updated. The first commit names no calibration
 * server to download from, so both report -1 and the stored CalFactors rows stay in use.
 */
public final class ColorAttrs {
    public static int syncAll() {
        return -1;
    }

    public static int syncOne(String serial, boolean force) {
        return -1;
    }
}
