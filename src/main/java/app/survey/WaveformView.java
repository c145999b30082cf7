package app.survey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.device.GestureHandler;

/**
 * The sync wizard's chart view. It draws its renderer (WaveformRenderer) and passes touches to a
 * GestureHandler. As the renderer's chart view it holds the two touch areas and the drag
 * step: the horizontal distance of the last move, in pixels.
 */
public final class WaveformView extends View {
    public WaveformRenderer renderer = null;
    public final GestureHandler gestureHandler;
    public final GestureDetector detector;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Run on a held press; none is set. */
    public Runnable longPressAction = null;
    /** Set to have the next timer tick redraw the view. */
    public volatile boolean invalidatePending = false;
    public boolean darkMode = false;
    /** Passed to the renderer as its drawing mode (2 shows the no-readings text). */
    public int mode = 0;
    public boolean showGrid = false;
    /** True while a scroll is under way. */
    public boolean ready = false;
    public int gridSpacing = 10;
    public int redrawInterval = 10;
    /** Horizontal distance of the last scroll event. */
    public int rawCount = 0;
    public boolean enabled = true;
    public boolean gridEnabled = true;
    public boolean longPressActive = false;
    public int pressX = 0;
    public int stepSize = 0;
    public float lastX = 0f;

    public WaveformView(Context context) {
        super(context);
        gestureHandler = new GestureHandler(this);
        detector = new GestureDetector(context, gestureHandler);
        setLayoutParams(new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void setRenderer(WaveformRenderer chartRenderer) {
        renderer = chartRenderer;
        renderer.context = getContext();
    }

    /**
     * Touch area idx of the gesture handler: 0 the cursor strip under the graph, 1 the graph.
     */
    public void setTouchBounds(int idx, int minX, int minY, int maxX, int maxY) {
        gestureHandler.minX[idx] = minX;
        gestureHandler.minY[idx] = minY;
        gestureHandler.maxX[idx] = maxX;
        gestureHandler.maxY[idx] = maxY;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null) {
            renderer.layout(w, h);
            renderer.hasPendingData = true;
        }
        invalidatePending = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The step is the move since the previous event, so a drag to the right raises the picked
        // value and a drag to the left lowers it; a tap has no step.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stepSize = 0;
        } else {
            stepSize = (int) (event.getX() - lastX);
        }
        lastX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            longPressActive = false;
        }
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(darkMode ? Color.BLACK : Color.WHITE);
        if (renderer == null) {
            return;
        }
        renderer.offset = mode;
        if (renderer.hasPendingData || !renderer.pendingReadings.isEmpty()) {
            renderer.hasPendingData = false;
            // newly queued readings join the chart, then the scale and times follow
            synchronized (renderer.readings) {
                synchronized (renderer.pendingReadings) {
                    renderer.readings.addAll(renderer.pendingReadings);
                    renderer.pendingReadings.clear();
                }
                renderer.displayedCount = renderer.readings.size();
                renderer.scanVoltageRange(renderer.readings, renderer.showSecondary);
                renderer.updateElapsedTime();
            }
        }
        renderer.drawWaveforms(canvas);
        renderer.drawSummaryText(canvas, true);
        renderer.drawTimeMarkers(canvas);
        if (renderer.cursorBDirty && renderer.cursorRight > renderer.cursorLeft) {
            // the window of the cursor strip
            canvas.drawRect(renderer.cursorLeft, renderer.cursorEnd, renderer.cursorRight,
                    renderer.cursorLimit, renderer.dashPaint);
        }
    }
}
