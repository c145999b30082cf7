/*
 * Type-9 Result with a range; UsbDriver.handleEvent acknowledges the queued range frame only when
 * this equals the range last requested.
 */
package app.battery;

import app.math.Result;

public final class RangeResult extends Result {
    public int range;

    public RangeResult() {
        super(9);
        this.range = 0;
    }

    @Override
    public final String toString() {
        return new StringBuilder("VTRangeResult{range=").append(range).append('}').toString();
    }
}
