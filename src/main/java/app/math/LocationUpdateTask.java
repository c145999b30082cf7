package app.math;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.pelsavik.android.tss.TSSActivity;

import app.device.DeviceCallbacks;
import app.device.LicensedActivity;

import java.util.HashSet;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class LocationUpdateTask extends TimerTask
{

    public final void run()
    {
        // With no listeners the timer cancels itself and is cleared, so a later start can create a
        // new one.
        if (LocationTracker.listeners.isEmpty())
        {
            if (LocationTracker.timer != null)
            {
                LocationTracker.timer.cancel();
                LocationTracker.timer = null;
            }
            return;
        }
        Location location = LocationTracker.lastLocation;
        // Listeners get the previous fix, if there is one, before a new fix is requested.
        if (location != null) for (DeviceCallbacks gpsreceiver : (HashSet<DeviceCallbacks>) LocationTracker.listeners)
        {
            ((TSSActivity)(LicensedActivity)gpsreceiver).onLocationUpdate(location);
        }

        try
        {
            Location m1 = LocationTracker.requestLocation();
            TimeUnit timeunit = TimeUnit.MILLISECONDS;
            Location location1 = m1;
            if (location1 != null)
            {
                // The fix is relabelled as the internal GPS source and given extras, so getExtras
                // is never null for it.
                LocationTracker.lastLocation = location1;
                LocationTracker.lastLocation.setProvider("GPS_Internal");
                if (LocationTracker.lastLocation.getExtras() == null)
                {
                    LocationTracker.lastLocation.setExtras(new Bundle());
                }
            }
        }
        catch (Exception exception) { }
        // Age of the last fix in milliseconds, -1 when there is none
        long l;
        boolean flag;
        if (LocationTracker.lastLocation == null)
        {
            l = -1L;
        } else
        {
            // Elapsed realtime is unaffected by wall-clock changes; dividing nanoseconds by
            // 1,000,000 gives milliseconds.
            l = (SystemClock.elapsedRealtimeNanos() - LocationTracker.lastLocation.getElapsedRealtimeNanos()) / 1000000L;
        }
        // A fix older than 8000 ms, for example 9000 ms, is dropped, so listeners get nothing on
        // the next run.
        if (l != -1L && l <= 8000L)
        {
            flag = false;
        } else
        {
            flag = true;
        }
        if (flag)
        {
            LocationTracker.lastLocation = null;
        }
    }
}
