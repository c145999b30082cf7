/*
 * Carries the last parsed GPS position, error and dilution figures, fix quality and times as
 * public fields, and turns them into an Android Location for listeners. The leap-second count is
 * process-wide static state shared by every instance. current() reads pref1202 once, caches the
 * result and returns the cached value on later calls until leapSecondsLoaded is cleared. utcOffset
 * returns that same cached value.
 */
package app.gps;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Date;

/**
 * The last GPS position, accuracy and time taken from the meter's sentences. The leap seconds
 * (GPS time minus UTC) are kept in pref1202 and shared by every parser.
 */
public final class GpsState {
    /** Leap seconds last read from or written to pref1202. */
    public static int storedLeapSeconds = 18;
    /** True once storedLeapSeconds holds the stored (or a newly saved) value. */
    public static boolean leapSecondsLoaded = false;

    public double latitude, longitude, altitude;
    public int messageType;
    public int satellites;
    /** UTC time of the position, as hhmmss.ss. */
    public double utc;
    public Date time, previousTime, gpsTime, fixTime, lastFixTime, pulseDate;
    public double horizontalError, verticalError, positionError;
    public double positionDop, horizontalDop, verticalDop, circularError;
    /** The dilution that rates the fix quality: lower is better. */
    public double value;
    /** Quality code of the fix (navigation status), and its text. */
    public int quality;
    public String fixType;
    public int leapSeconds;
    /** The receiver's own leap seconds while it has not confirmed them. */
    public int differentialAge;
    /** True when the receiver confirmed its leap seconds. */
    public boolean differential;

    /**
     * The leap seconds in use: pref1202 when it holds a number, else 18.
     */
    public static int current() {
        // The preference is read only on the first call; after that the cached value is returned
        // even if pref1202 changes.
        if (!leapSecondsLoaded) {
            try {
                // A missing or non-numeric value fails to parse and leaves storedLeapSeconds as it
                // was, 18 on a first call.
                storedLeapSeconds = Integer.parseInt(app.prefs.PrefStore.getString("pref1202"));
            } catch (Exception e) {
                // keep the default
            }
            // Set even after a parse failure, so a bad preference is not read again on every call.
            leapSecondsLoaded = true;
        }
        return storedLeapSeconds;
    }

    /**
     * Seconds between GPS time and UTC.
     */
    public static int utcOffset() {
        return current();
    }

    /**
     * The position as a Location of the given provider, with the extras the location listeners
     * read: satellites, PDOP, Quality and FixType.
     */
    public Location toLocation(String source) {
        Location location = new Location(source);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // Uses the current wall-clock time when no GPS time has been parsed yet.
        location.setTime(gpsTime != null ? gpsTime.getTime() : System.currentTimeMillis());
        // The elapsed-realtime stamp marks when this conversion ran, not when the fix was taken.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        // When positionDop is 0, listeners get positionError as PDOP instead.
        extras.putDouble("PDOP", positionDop != 0 ? positionDop : positionError);
        extras.putInt("Quality", quality);
        extras.putString("FixType", fixType);
        location.setExtras(extras);
        return location;
    }
}
