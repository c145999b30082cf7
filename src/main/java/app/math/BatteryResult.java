/*
 * A result of type 0 that carries a battery level. The level starts at 0 until it is filled in,
 * and toString shows only the level.
 */
package app.math;

public final class BatteryResult extends Result
{

    public int level;

    public BatteryResult()
    {
        super(0);
        level = 0;
    }

    public final String toString()
    {
        return new StringBuilder("BatteryResult{level=").append(level).append('}').toString();
    }
}
