package app.math;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.pelsavik.android.tss.TSSActivity;

import app.device.DeviceCallbacks;

import java.util.HashSet;
import java.util.TimerTask;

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
        if (location != null) for (DeviceCallbacks listener : (HashSet<DeviceCallbacks>) LocationTracker.listeners)
        {
            ((TSSActivity) listener).onLocationUpdate(location);
        }

        try
        {
            Location fix = LocationTracker.requestLocation();
            if (fix != null)
            {
                // The fix is relabelled as the internal GPS source and given extras, so getExtras
                // is never null for it.
                LocationTracker.lastLocation = fix;
                LocationTracker.lastLocation.setProvider("GPS_Internal");
                if (LocationTracker.lastLocation.getExtras() == null)
                {
                    LocationTracker.lastLocation.setExtras(new Bundle());
                }
            }
        }
        catch (Exception exception) { }
        // Age of the last fix in milliseconds, -1 when there is none
        long age;
        boolean stale;
        if (LocationTracker.lastLocation == null)
        {
            age = -1L;
        } else
        {
            // Elapsed realtime is unaffected by wall-clock changes; dividing nanoseconds by
            // 1,000,000 gives milliseconds.
            age = (SystemClock.elapsedRealtimeNanos() - LocationTracker.lastLocation.getElapsedRealtimeNanos()) / 1000000L;
        }
        // A fix older than 8000 ms, for example 9000 ms, is dropped, so listeners get nothing on
        // the next run.
        if (age != -1L && age <= 8000L)
        {
            stale = false;
        } else
        {
            stale = true;
        }
        if (stale)
        {
            LocationTracker.lastLocation = null;
        }
    }
}
