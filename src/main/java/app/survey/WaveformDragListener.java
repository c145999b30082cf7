package app.survey;

import android.view.DragEvent;
import android.view.View;

import app.settings.WaveformFragment;

import com.pelsavik.android.tss.WaveformActivity;

/**
 * Drag listener that accepts drag events only while its target
 * (the waveform activity or the waveform fragment) is running.
 */
public final class WaveformDragListener implements View.OnDragListener
{
    // View.OnDragListener class variables
    //*******************************************************************
    public final Object target;      // Either the waveform activity or the waveform fragment.
    /**
     * Kind 1 means the target is a WaveformActivity, and any other value means a WaveformFragment.
     * A mismatched target fails the cast in onDrag.
     */
    public final int kind; // The kind selects the type of the target



    /* Constructor that initializes the target and kind variables
     **************************************************************************************/
    public WaveformDragListener (Object t, int k)
    {
        this.kind = k;
        this.target = t;
    }

    /* Returns true (event handled) while the target is running.
     **************************************************************************************/
    @Override
    public boolean onDrag(View view, DragEvent event)
    {
        // Under Android drag rules, returning false at drag start declines the rest of that drag.
        // So drags are only taken while sampling runs.
        switch (kind) {

            case 1:
                return ((WaveformActivity) target).isStarted;

            default:
                return ((WaveformFragment) target).viewModel.active;
        }
    }
}
