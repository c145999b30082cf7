/*
 * RecordTask kind 4 reads listener when it runs and casts it to UpdateListener.
 */
package app.waveform.task;

/**
 * Holder of the listener that RecordTask kind 4 notifies; null when none is attached.
 */
public final class ListenerHolder {
    public Object listener;
}
