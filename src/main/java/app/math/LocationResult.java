/*
 * A result of type 1 that holds a location, null until a fix is assigned.
 */
package app.math;

import android.location.Location;

public final class LocationResult extends Result
{

    public Location location;

    public LocationResult()
    {
        super(1);
        location = null;
    }
}
