package app.battery;

import android.support.v4.media.c_2;

import app.math.Result;

/**
 * Type 10. cmd is classified to acknowledge the queued timer off, set or on command.
 */
public final class TimerResult extends Result {
    public int cmd;

    public TimerResult() {
        super(10);
    }

    @Override
    public final String toString() {
        return c_2.k("VTTimerResult{cmd=").append(c_2.v(cmd)).append('}').toString();
    }
}
