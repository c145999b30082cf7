/*
 * Keeps one shared instance whose setMode stores the requested port power mode and writes it to
 * the debug log.
 */
package app.power;

import android.util.Log;

/**
 * Power of the VoltTab port on the ALGIZ RT8 tablet: mode 2 switches it on, 1 off. The requested
 * mode is kept and logged.
 */
public final class PowerPins {
    public static final PowerPins instance = new PowerPins();

    public int mode = 0;

    public final void setMode(int mode) {
        this.mode = mode;
        Log.d("PowerPins", "setMode " + mode);
    }
}
