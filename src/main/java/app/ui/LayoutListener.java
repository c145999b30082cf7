/*
 * A one-shot layout callback: once the list has a height, it derives the chart's lower pixel bound
 * from the upper one and asks the adapter to redraw using it.
 */
package app.ui;

import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.WaveformFragment;

import com.pelsavik.android.tss.WaveformActivity;

/**
 * Sizes a waveform chart once its list is laid out: the lowest point of a sample sits as far
 * above the list's bottom as the highest sits below its top. Mode 4 is for WaveformActivity, any
 * other mode for WaveformFragment. It removes itself after the first layout and redraws the list.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object owner;
    public final int mode;

    public LayoutListener(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onGlobalLayout() {
        RecyclerView list;
        switch (mode) {
            case 4: {
                WaveformActivity activity = (WaveformActivity) owner;
                list = activity.waveRecycler;
                // Example: a list 800 px high with maxPixel 40 gives minPixel 760.
                activity.minPixel = list.getHeight() - activity.maxPixel;
                break;
            }
            default: {
                WaveformFragment fragment = (WaveformFragment) owner;
                list = fragment.recyclerView;
                fragment.pixelMin = list.getHeight() - fragment.pixelMax;
                break;
            }
        }
        // The listener is removed before the redraw, so the layout pass that notifyDataSetChanged
        // triggers does not compute the bound a second time.
        list.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // When no adapter is set yet, only the bound is stored.
        if (list.getAdapter() != null) list.getAdapter().notifyDataSetChanged();
    }
}
