package app.math;

import android.location.Location;
import android.location.LocationListener;
import android.os.WorkSource;

import java.util.HashSet;
import java.util.Timer;

/**
 * All state is static and shared with LocationUpdateTask, which runs on the timer's own thread.
 */
public abstract class LocationTracker
    implements LocationListener
{

    public static HashSet listeners = null;
    public static i1.b_2 gpsClient = null;
    public static Location lastLocation = null;
    public static Timer timer = null;

    /**
     * Starts a new request on each call using the stored gpsClient, so gpsClient must be set
     * first.
     */
    public static c2.m requestLocation() {
        d1.f_2 client = gpsClient;
        y1.a_2 options = new y1.a_2(0L, 0, 102, 600L, false, new WorkSource(null));
        e1.p_2 builder = new e1.p_2();
        builder.c = new e.d(client, options, null, 9);
        builder.d = new c1.c_2[]{ androidx.emoji2.text.l_2.Q };
        builder.a = 2415;
        return client.b(0, builder.a());
    }
}
