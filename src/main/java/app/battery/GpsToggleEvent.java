/*
 * Type-11 Result with no data; UsbDriver.handleEvent sends GPSOFF then GPSON for it.
 */
package app.battery;

import app.math.Result;

public final class GpsToggleEvent extends Result {
    public GpsToggleEvent() {
        super(11);
    }
}
