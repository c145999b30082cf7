/*
 * A result of type 2 for one meter reading. It holds primary and secondary values, status flags
 * that all start false, and start and end times.
 */
package app.math;

public final class MeasurementResult extends Result
{

    public int style;
    public double measuredValue;
    public double secondaryValue;
    public boolean started;
    public boolean done;
    public boolean cancelled;
    public boolean failed;
    public int range;
    public long startTime;
    public long endTime;

    public MeasurementResult()
    {
        super(2);
        started = false;
        done = false;
        cancelled = false;
        failed = false;
        // The range is copied from OnOffGpsSync.settings at construction. Later changes to those
        // settings do not affect this result, and the settings must already exist.
        range = OnOffGpsSync.settings.range;
    }
}
