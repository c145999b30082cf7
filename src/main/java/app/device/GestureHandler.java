/*
 * Translates gestures on a WaveformView into view-state changes and redraw requests. Down, scroll
 * and fling set the view's ready, rawCount and redrawInterval fields. A double tap either resets
 * scrolling or toggles the renderer's secondary display. Taps and scrolls that land inside one of
 * two rectangular hot areas adjust the renderer's reading window or a sync-wizard timing value.
 * The hot-area bounds start at zero, so handleTouch is skipped until something sets maxY[0] above
 * zero. Most handlers end by setting hasPendingData and invalidatePending to request a redraw.
 */
package app.device;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.survey.WaveformView;
import app.survey.WaveformRenderer;

import com.pelsavik.android.tss.SyncWizActivity;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final WaveformView host;
    /**
     * Area 0 drives the reading window and area 1 adjusts sync-wizard values. Each area's bounds
     * are exclusive.
     */
    public int[] minX;
    public int[] minY;
    public int[] maxX;
    public int[] maxY;

    public GestureHandler(WaveformView waveformView) {
        minX = new int[2];
        minY = new int[2];
        maxX = new int[2];
        maxY = new int[2];
        host = waveformView;
        for (int i = 0; i < 2; i++) {
            minX[i] = 0;
            minY[i] = 0;
            maxX[i] = 0;
            maxY[i] = 0;
        }
    }

    // Applies a touch inside one of the two hot areas; returns whether any was hit.
    public final boolean handleTouch(MotionEvent motionEvent) {
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        boolean handled = false;
        for (int i = 0; i < 2; i++) {
            // The comparisons are strict, so a point exactly on an edge is outside. Both areas are
            // checked, so a point in an overlap would apply both.
            if (x > minX[i] && x < maxX[i] && y > minY[i] && y < maxY[i]) {
                WaveformView waveformView = this.host;
                WaveformRenderer renderer = waveformView.renderer;
                if (i == 0) {
                    boolean cursorBDirty = renderer.cursorBDirty;
                    if (cursorBDirty && i == 0) {
                        // The cursor position becomes indexOffset. ratio is cursorOffset's place
                        // along the track from trackStart to maxBound - scrollOffset, scaled to
                        // maxIndex and clamped to [0, maxIndex]. For example, trackStart 20, track
                        // end 420 and cursorOffset 220 give ratio 0.5, and with displayedCount 148
                        // and readingCount 48, indexOffset becomes 50.
                        renderer.positionCursors(x);
                        int trackStart = renderer.cursorStart + renderer.scrollOffset;
                        float ratio = (float) (renderer.cursorOffset - trackStart) / (renderer.maxBound - renderer.scrollOffset - trackStart);
                        int maxIndex = renderer.displayedCount - renderer.readingCount;
                        if ((renderer.indexOffset = (int) (maxIndex * ratio)) > maxIndex) {
                            renderer.indexOffset = maxIndex;
                        }
                        if (renderer.indexOffset < 0) {
                            renderer.indexOffset = 0;
                        }
                    } else if (i == 1) {
                        int previousOffset = renderer.indexOffset;
                        int newOffset = renderer.indexOffset = renderer.chartView.stepSize * 2 / 10 + previousOffset;
                        int maxIndex = renderer.displayedCount - renderer.readingCount - 1;
                        if (newOffset > maxIndex) {
                            renderer.indexOffset = maxIndex;
                        }
                        if (renderer.indexOffset < 0) {
                            renderer.indexOffset = 0;
                        }
                        int offset = renderer.indexOffset;
                        if (offset == 0) {
                            renderer.resetCursors();
                        } else if (offset == maxIndex) {
                            if (cursorBDirty) {
                                int right = renderer.maxBound - WaveformRenderer.labelPadding;
                                renderer.cursorRight = right;
                                renderer.cursorLeft = right - renderer.windowWidth;
                                renderer.cursorOffset = right - renderer.cursorStart - renderer.scrollOffset;
                            }
                        } else {
                            renderer.positionCursors((int) (renderer.chartWidth * ((float) offset / maxIndex)));
                        }
                    }
                } else {
                    SyncWizActivity syncWizActivity = renderer.activity;
                    // step is stepSize * 2 / 10 * 2, with integer division at each stage. For
                    // example, stepSize 25 gives 50 / 10 = 5, then 10. A negative stepSize lowers
                    // the value. Only the first checked radio in this order is changed.
                    int step = syncWizActivity.waveformView.stepSize * 2 / 10 * 2;
                    if (syncWizActivity.correctionRadio.isChecked()) {
                        // The correction value has no bounds.
                        syncWizActivity.prefCorrection += step;
                        syncWizActivity.correctionEdit.setText(Integer.toString(syncWizActivity.prefCorrection));
                    } else if (syncWizActivity.onCycleRadio.isChecked()) {
                        // The on and off cycle times never drop below 200. If the new cycle time
                        // falls under its delay, only the delay's text field is set to the cycle
                        // time.
                        syncWizActivity.onTime = Math.max(syncWizActivity.onTime + step, 200);
                        syncWizActivity.onCycleEdit.setText(Integer.toString(syncWizActivity.onTime));
                        if (syncWizActivity.onTime < syncWizActivity.onDelay) {
                            syncWizActivity.onDelayEdit.setText(Integer.toString(syncWizActivity.onTime));
                        }
                    } else if (syncWizActivity.onDelayRadio.isChecked()) {
                        // Each delay is clamped to the range from 0 to its matching cycle time.
                        syncWizActivity.onDelay = Math.max(syncWizActivity.onDelay + step, 0);
                        syncWizActivity.onDelay = Math.min(syncWizActivity.onDelay, syncWizActivity.onTime);
                        syncWizActivity.onDelayEdit.setText(Integer.toString(syncWizActivity.onDelay));
                    } else if (syncWizActivity.offCycleRadio.isChecked()) {
                        syncWizActivity.offTime = Math.max(syncWizActivity.offTime + step, 200);
                        syncWizActivity.offCycleEdit.setText(Integer.toString(syncWizActivity.offTime));
                        if (syncWizActivity.offTime < syncWizActivity.offDelay) {
                            syncWizActivity.offDelayEdit.setText(Integer.toString(syncWizActivity.offTime));
                        }
                    } else if (syncWizActivity.offDelayRadio.isChecked()) {
                        syncWizActivity.offDelay = Math.max(syncWizActivity.offDelay + step, 0);
                        syncWizActivity.offDelay = Math.min(syncWizActivity.offDelay, syncWizActivity.offTime);
                        syncWizActivity.offDelayEdit.setText(Integer.toString(syncWizActivity.offDelay));
                    }
                }
                // A hit in either area requests a renderer refresh and a view invalidation.
                waveformView.renderer.hasPendingData = true;
                waveformView.invalidatePending = true;
                handled = true;
            }
        }
        return handled;
    }

    public final boolean onDoubleTap(MotionEvent motionEvent) {
        boolean handled = true;
        WaveformView waveformView = this.host;
        // Without the grid, a double tap clears the scroll state (ready false, rawCount 0,
        // redrawInterval back to gridSpacing) and returns true. With the grid, it toggles
        // showSecondary and returns false.
        if (!waveformView.showGrid) {
            waveformView.ready = false;
            waveformView.redrawInterval = waveformView.gridSpacing;
            waveformView.rawCount = 0;
            waveformView.invalidatePending = true;
            return handled;
        }
        WaveformRenderer renderer = waveformView.renderer;
        renderer.showSecondary = !renderer.showSecondary;
        renderer.hasPendingData = true;
        waveformView.invalidatePending = true;
        return false;
    }

    public final boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Every touch-down clears ready and restores redrawInterval to gridSpacing. rawCount is zeroed
     * only when the grid is shown.
     */
    public final boolean onDown(MotionEvent motionEvent) {
        WaveformView waveformView = this.host;
        boolean showGrid = waveformView.showGrid;
        waveformView.ready = false;
        waveformView.redrawInterval = waveformView.gridSpacing;
        if (showGrid) {
            waveformView.rawCount = 0;
        }
        return true;
    }

    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        WaveformView waveformView = this.host;
        // A fling only stops movement, and only when the view is both enabled and ready.
        if (waveformView.enabled && waveformView.ready) {
            waveformView.rawCount = 0;
            waveformView.invalidatePending = true;
        }
        return true;
    }

    public final void onLongPress(MotionEvent motionEvent) {
        this.host.longPressActive = true;
    }

    public final boolean onScroll(MotionEvent motionEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        WaveformView waveformView = this.host;
        // Any scroll cancels the pending long-press callback. While a long press is active,
        // scrolling moves pressX instead of panning.
        waveformView.handler.removeCallbacks(waveformView.longPressAction);
        if (waveformView.longPressActive) {
            waveformView.pressX = (int) moveEvent.getX();
            waveformView.redrawInterval = 1;
        } else {
            waveformView.ready = true;
            // rawCount takes the scroll delta truncated to an int. For example, distanceX 7.8
            // gives 7.
            waveformView.rawCount = (int) distanceX;
            waveformView.redrawInterval = 1;
            waveformView.invalidatePending = true;
            // When the scroll lands in a hot area, handleTouch has already requested the redraw,
            // so the method returns early.
            if (this.maxY[0] > 0 && handleTouch(moveEvent)) {
                waveformView.redrawInterval = 1;
                return true;
            }
        }
        waveformView.renderer.hasPendingData = true;
        waveformView.invalidatePending = true;
        return true;
    }

    public final void onShowPress(MotionEvent motionEvent) {
    }

    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        // A tap in a hot area is consumed. Any other tap only requests a redraw and returns false.
        if (this.maxY[0] > 0 && handleTouch(motionEvent)) {
            return true;
        }
        WaveformView waveformView = this.host;
        waveformView.renderer.hasPendingData = true;
        waveformView.invalidatePending = true;
        return false;
    }
}
