package app.math;

import android.location.Location;
import android.location.LocationListener;

import app.tracking.TrackingClient;

import java.util.HashSet;
import java.util.Timer;

/**
 * All state is static and shared with LocationUpdateTask, which runs on the timer's own thread.
 */
public abstract class LocationTracker
    implements LocationListener
{

    public static HashSet listeners = new HashSet();
    /** The name ConnectionNotifier registers under: the same set as listeners. */
    public static HashSet activities = listeners;
    public static TrackingClient client = null;
    public static Location lastLocation = null;
    public static Timer timer = null;

    /**
     * Starts a new request on each call using the stored client, so client must be set
     * first.
     */
    public static Location requestLocation() {
        return client.getCurrentLocation();
    }
}
