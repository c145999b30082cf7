/*
 * Mutable result holder: the constructor fixes kind, while found and both version strings start as
 * false and null until a caller fills them.
 */
package dialogs;

/**
 * The latest-version result of LicenseManager.checkLatestVersion: found, the newest version the
 * maintenance date allows, and the newest version overall.
 */
public class LatestVersion {
    public final int kind;
    public boolean found = false;
    public String availableVersion;
    public String newestVersion;

    public LatestVersion(int kind) {
        this.kind = kind;
    }
}
