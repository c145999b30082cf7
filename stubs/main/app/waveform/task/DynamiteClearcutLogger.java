// STAND-IN: Play services is not on the class path; this holds only what RecordTask calls.
package app.waveform.task;

import codec.timing.TimingRecord;

/**
 * Log sink of RecordTask kind 6. Nothing here sends the records anywhere.
 */
public class DynamiteClearcutLogger {
    public static DynamiteClearcutLogger zza(DynamiteClearcutLogger logger) {
        return logger;
    }

    public void zza(int event, TimingRecord record) {
    }
}
