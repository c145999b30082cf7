// STAND-IN: Play services is not on the class path; this holds only what ScanReceiver calls.
package app.connect;

/** Told when the Google Play services package has been updated (ScanReceiver mode 0). */
public interface PackageUpdateCallback {
    void onPackageUpdated();
}
