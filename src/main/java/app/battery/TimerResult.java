/*
 * Type-10 Result whose cmd of 1, 2 or 3 names a timer command; any other value prints as null.
 */
package app.battery;

import app.math.Result;

public final class TimerResult extends Result {
    public int cmd;

    public TimerResult() {
        super(10);
    }

    @Override
    public final String toString() {
        return new StringBuilder("VTTimerResult{cmd=").append(cmd == 1 ? "OFF" : cmd == 2 ? "SET" : cmd == 3 ? "ON" : "null").append('}').toString();
    }
}
