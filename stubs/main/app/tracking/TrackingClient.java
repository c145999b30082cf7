// STAND-IN: replaces the Play services fused location client, which is not on the class path; it
// answers with the fix that Android's LocationManager holds.
package app.tracking;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * The phone's location client over Android's LocationManager. While it exists it keeps the
 * enabled providers updating (once a second), and it answers with the newest fix they hold.
 */
public final class TrackingClient implements LocationListener {
    public final LocationManager manager;
    public final int priority;

    public TrackingClient(Context context, int priority) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.priority = priority;
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // without a location permission only the fixes already held can be read
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // the manager keeps it as the provider's last known fix
    }

    /**
     * The newest last-known fix over all enabled providers, or null when there is none. Throws
     * SecurityException without a location permission.
     */
    public Location getCurrentLocation() {
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = fix;
            }
        }
        return best;
    }
}
