/*
 * Holds one GPS position sample with its accuracy and source details, and measures the
 * great-circle distance in metres between two samples with the haversine formula. A sample is
 * built either empty or from a database cursor row, where each non-null column is matched by exact
 * name to a field and unknown columns are ignored.
 */
package app.data;

import android.database.Cursor;

public final class GpsFix {
    public double altitude;
    public double latitude;
    public double longitude;
    public int satellites;
    public double pdop;
    public int quality;
    public int provider;
    public long time;
    public String fixType;
    public int siteRowId;
    public int readingRowId;

    /**
     * Returns metres, using a mean Earth radius of 6371 km. Example: two points one degree of
     * latitude apart on the same longitude give latDistance 0.017453 rad, c 0.017453, distance
     * 111.195 km, returned as about 111195.
     */
    public final double distanceTo(GpsFix other) {
        // Identical coordinates return exactly 0 without going through the trigonometry, so a
        // point compared with itself never yields a tiny rounding residue.
        if (latitude == other.latitude && longitude == other.longitude) {
            return 0.0;
        }
        double earthRadius = 6371.0;
        double latDistance = Math.toRadians(other.latitude - latitude);
        double lonDistance = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(latDistance / 2.0) * Math.sin(latDistance / 2.0) +
                Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude)) * Math.sin(lonDistance / 2.0) * Math.sin(lonDistance / 2.0);
        // c is the central angle in radians; the atan2 form stays numerically steady for both very
        // small and very large separations.
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        double distance = earthRadius * c;
        return distance * 1000.0;
    }

    /**
     * -1 in both row ids marks a fix not yet linked to a site or reading row.
     */
    public GpsFix() {
        this.siteRowId = -1;
        this.readingRowId = -1;
        this.fixType = "Fix";
    }

    /**
     * Starts from the same defaults as the empty constructor, so a cursor without ReadingRowID or
     * SiteRowID columns leaves them at -1.
     */
    public GpsFix(Cursor c) {
        this.siteRowId = -1;
        this.readingRowId = -1;
        this.fixType = "Fix";
        // Null columns are skipped so their fields keep defaults, and any read failure is
        // swallowed per column, so one bad column does not stop the rest from loading.
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (!c.isNull(i)) {
                String columnName = c.getColumnName(i);
                try {
                    switch (columnName) {
                        case "ReadingRowID":
                            this.readingRowId = c.getInt(i);
                            break;
                        case "SiteRowID":
                            this.siteRowId = c.getInt(i);
                            break;
                        case "rowid":
                            c.getInt(i);
                            break;
                        case "Altitude":
                            this.altitude = c.getDouble(i);
                            break;
                        case "Latitude":
                            this.latitude = c.getDouble(i);
                            break;
                        case "Longitude":
                            this.longitude = c.getDouble(i);
                            break;
                        case "Satellites":
                            this.satellites = c.getInt(i);
                            break;
                        case "PDOP":
                            this.pdop = c.getDouble(i);
                            break;
                        case "Quality":
                            this.quality = c.getInt(i);
                            break;
                        case "Provider":
                            this.provider = c.getInt(i);
                            break;
                        case "Time":
                            this.time = c.getLong(i);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
