package app.device;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.survey.WaveformView;
import app.survey.WaveformRenderer;

import com.pelsavik.android.tss.SyncWizActivity;

import java.util.Objects;

/**
 * Gesture listener for a WaveformView. Taps and scrolls inside two rectangular hot areas, index 0
 * and 1, adjust the renderer or the sync wizard. Other gestures drive the scroll and redraw flags.
 */
public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final WaveformView host;
    public int[] minX;
    public int[] minY;
    public int[] maxX;
    public int[] maxY;

    /**
     * All bounds start at 0, and no point is both above 0 and below 0, so no area can be hit yet.
     * Callers check maxY[0] > 0 before calling handleTouch.
     */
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
            // Bounds are exclusive, so a touch exactly on an edge misses the area.
            if (x > minX[i] && x < maxX[i] && y > minY[i] && y < maxY[i]) {
                WaveformView waveformView = this.host;
                WaveformRenderer waveformView2 = waveformView.renderer;
                if (i == 0) {
                    boolean cursorBDirty = waveformView2.cursorBDirty;
                    if (cursorBDirty && i == 0) {
                        waveformView2.positionCursors(x);
                        int trackStart = waveformView2.cursorStart + waveformView2.scrollOffset;
                        // The ratio is the cursor's fraction of the track. Take cursorStart 20,
                        // scrollOffset 0, maxBound 220 and cursorOffset 120: the ratio is 0.5.
                        // With 300 displayed and 100 visible, indexOffset becomes 100.
                        float ratio = (float) (waveformView2.cursorOffset - trackStart) / (waveformView2.maxBound - waveformView2.scrollOffset - trackStart);
                        int maxIndex = waveformView2.displayedCount - waveformView2.readingCount;
                        // indexOffset is clamped to 0..maxIndex. If fewer readings exist than fit,
                        // maxIndex is negative and the result is 0, because the lower clamp runs
                        // last.
                        if ((waveformView2.indexOffset = (int) (maxIndex * ratio)) > maxIndex) {
                            waveformView2.indexOffset = maxIndex;
                        }
                        if (waveformView2.indexOffset < 0) {
                            waveformView2.indexOffset = 0;
                        }
                    } else if (i == 1) {
                        int previousOffset = waveformView2.indexOffset;
                        int newOffset = waveformView2.indexOffset = waveformView2.chartView.stepSize * 2 / 10 + previousOffset;
                        int maxIndex = waveformView2.displayedCount - waveformView2.readingCount - 1;
                        if (newOffset > maxIndex) {
                            waveformView2.indexOffset = maxIndex;
                        }
                        if (waveformView2.indexOffset < 0) {
                            waveformView2.indexOffset = 0;
                        }
                        int offset = waveformView2.indexOffset;
                        if (offset == 0) {
                            waveformView2.resetCursors();
                        } else if (offset == maxIndex) {
                            if (cursorBDirty) {
                                int right = waveformView2.maxBound - WaveformRenderer.labelPadding;
                                waveformView2.cursorRight = right;
                                waveformView2.cursorLeft = right - waveformView2.windowWidth;
                                waveformView2.cursorOffset = right - waveformView2.cursorStart - waveformView2.scrollOffset;
                            }
                        } else {
                            waveformView2.positionCursors((int) (waveformView2.chartWidth * ((float) offset / maxIndex)));
                        }
                    }
                } else {
                    SyncWizActivity syncWizActivity = waveformView2.activity;
                    // Integer arithmetic, scaled by 2/10 and then doubled. A stepSize of 25 gives
                    // 5, then 10.
                    int step = syncWizActivity.waveformView.stepSize * 2 / 10 * 2;
                    // Only the first checked toggle in this order is adjusted.
                    if (syncWizActivity.correctionRadio.isChecked()) {
                        syncWizActivity.prefCorrection += step;
                        syncWizActivity.correctionEdit.setText(Integer.toString(syncWizActivity.prefCorrection));
                    } else if (syncWizActivity.onCycleRadio.isChecked()) {
                        // Math.max makes 200 the floor for a total, not its ceiling.
                        syncWizActivity.onTime = Math.max(syncWizActivity.onTime + step, 200);
                        syncWizActivity.onCycleEdit.setText(Integer.toString(syncWizActivity.onTime));
                        // When a total drops below its part, only the displayed part text follows.
                        // The stored part keeps its value.
                        if (syncWizActivity.onTime < syncWizActivity.onDelay) {
                            syncWizActivity.onDelayEdit.setText(Integer.toString(syncWizActivity.onTime));
                        }
                    } else if (syncWizActivity.onDelayRadio.isChecked()) {
                        // A part is kept within 0 and its total.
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
                // Any hit marks the renderer for new data and the view for redraw. The return
                // value reports whether either area was hit.
                waveformView.renderer.hasPendingData = true;
                waveformView.invalidatePending = true;
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Without the grid, this resets the scroll state and returns true. With the grid, it toggles
     * the secondary trace and returns false.
     */
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        boolean z = true;
        WaveformView waveformView = this.host;
        if (!waveformView.showGrid) {
            waveformView.ready = false;
            waveformView.redrawInterval = waveformView.gridSpacing;
            waveformView.rawCount = 0;
            waveformView.invalidatePending = true;
            return z;
        }
        WaveformRenderer waveformView2 = waveformView.renderer;
        waveformView2.showSecondary = !waveformView2.showSecondary;
        waveformView2.hasPendingData = true;
        waveformView.invalidatePending = true;
        return false;
    }

    public final boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Every press clears ready and restores the grid-based redraw interval. rawCount is cleared
     * only while the grid is shown.
     */
    public final boolean onDown(MotionEvent motionEvent) {
        WaveformView waveformView = this.host;
        boolean z = waveformView.showGrid;
        waveformView.ready = false;
        waveformView.redrawInterval = waveformView.gridSpacing;
        if (z) {
            waveformView.rawCount = 0;
        }
        return true;
    }

    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        WaveformView waveformView = this.host;
        // A fling clears rawCount only when the view is enabled and already scrolling.
        if (waveformView.enabled && waveformView.ready) {
            waveformView.rawCount = 0;
            waveformView.invalidatePending = true;
        }
        Objects.requireNonNull(waveformView);
        return true;
    }

    public final void onLongPress(MotionEvent motionEvent) {
        this.host.longPressActive = true;
    }

    public final boolean onScroll(MotionEvent motionEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        WaveformView waveformView = this.host;
        // Any scroll first cancels the pending long-press action.
        waveformView.handler.removeCallbacks(waveformView.longPressAction);
        WaveformView waveformView2 = this.host;
        // During a long press, a drag moves pressX instead of scrolling.
        if (waveformView2.longPressActive) {
            waveformView2.pressX = (int) moveEvent.getX();
            waveformView2.redrawInterval = 1;
        } else {
            waveformView2.ready = true;
            System.currentTimeMillis();
            // rawCount carries this event's horizontal distance, truncated to int.
            waveformView2.rawCount = (int) distanceX;
            waveformView2.redrawInterval = 1;
            waveformView2.invalidatePending = true;
            // A scroll inside a hot area returns early. handleTouch has already set hasPendingData
            // and the redraw flag.
            if (this.maxY[0] > 0 && handleTouch(moveEvent)) {
                waveformView2.redrawInterval = 1;
                return true;
            }
        }
        waveformView2.renderer.hasPendingData = true;
        waveformView2.invalidatePending = true;
        return true;
    }

    public final void onShowPress(MotionEvent motionEvent) {
    }

    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        // A tap inside a hot area is consumed. Otherwise the view redraws and the tap is reported
        // unhandled.
        if (this.maxY[0] > 0 && handleTouch(motionEvent)) {
            return true;
        }
        WaveformView waveformView = this.host;
        waveformView.renderer.hasPendingData = true;
        waveformView.invalidatePending = true;
        return false;
    }
}
