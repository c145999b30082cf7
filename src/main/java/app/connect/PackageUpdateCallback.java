package app.connect;

/** Told when the Google Play services package has been updated (ScanReceiver mode 0). */
public interface PackageUpdateCallback {
    void onPackageUpdated();
}
