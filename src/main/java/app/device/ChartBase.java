/*
 * Holds the shared size, colors and paints for a chart, and in layout derives the drawing geometry
 * of a WaveformRenderer subclass from the view size. The constructor sets opaque black colors and
 * prepares a fill paint, a text paint and a dashed stroke paint. layout records width and height,
 * computes margins, the plot band, the reading count and the cursor bounds on the renderer, and
 * then calls applyCursors. Layout runs only while fewer than five layouts have completed, and a
 * pass that throws does not count toward that limit.
 */
package app.device;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import app.survey.WaveformRenderer;

public abstract class ChartBase {
    // Number of completed layouts; layout is applied at most five times.
    public int onSizeChangedCount;

    public Context context;

    public int offset;
    public int textColor;
    // Color of the dashed line paint.
    public int lineColor;

    // The width of the chart - in pixels.
    public int chartWidth;
    // The height of the chart - in pixels.
    public int chartHeight;

    public Paint textPaint;
    // Dashed stroke paint.
    public Paint dashPaint;
    public Paint fillPaint;

    /**
     * dashPaint takes lineColor here, so assigning lineColor later does not recolor the paint
     * unless setColor is called again.
     */
    public ChartBase() {
        context = null;
        offset = 0;
        textColor = 0xff000000;
        lineColor = 0xff000000;
        chartWidth = 0;
        chartHeight = 0;
        onSizeChangedCount = 0;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(255);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setAlpha(255);
        dashPaint = new Paint();
        dashPaint.setColor(lineColor);
        dashPaint.setStrokeWidth(2.0f);
        dashPaint.setStyle(Paint.Style.STROKE);
        // The dash pattern is 10 px drawn and 10 px skipped, starting at phase 0.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 10.0f}, 0.0f));
    }

    /**
     * Any exception inside the computation is swallowed, and onSizeChangedCount stays unchanged,
     * so the next call computes the layout again.
     */
    public final void layout(int width, int height) {
        if (onSizeChangedCount < 5) {
            chartWidth = width;
            chartHeight = height;
            // Every subclass must be a WaveformRenderer. Any other type throws ClassCastException
            // here, outside the try.
            WaveformRenderer view = (WaveformRenderer) this;
            try {
                view.leftMargin = WaveformRenderer.defaultMargin;
                view.topMargin = WaveformRenderer.defaultMargin;
                view.rightEdge = view.chartWidth - view.leftMargin;
                if (view.cursorBDirty) {
                    view.bottomEdge = (view.chartHeight - view.defaultSpan) - view.leftMargin;
                    view.bottomEdge += WaveformRenderer.labelPadding;
                } else {
                    view.bottomEdge = view.chartHeight - view.leftMargin;
                }
                // graphTop and graphBottom sit at one quarter and three quarters of the span from
                // topMargin to bottomEdge. For example, topMargin 20 and bottomEdge 420 give a
                // span of 400, so graphTop is 120 and graphBottom is 20 + 100 * 3 = 320.
                view.graphTop = ((view.bottomEdge - view.topMargin) / 4) + view.topMargin;
                view.graphBottom = (((view.bottomEdge - view.topMargin) / 4) * 3) + view.topMargin;
                // plotRight sits 10 px inside rightEdge, and drawing starts at that x.
                view.plotRight = view.rightEdge - 10;
                view.currentX = view.plotRight;
                // There is one reading per 10 px of span, minus 2. With plotRight 520 and
                // topMargin 20 this gives 48 readings and a labelInterval of 12.
                view.readingCount = ((view.plotRight - view.topMargin) / 10) - 2;
                view.labelInterval = view.readingCount / 4;
                if (view.cursorBDirty) {
                    // When cursorBDirty is set, the cursor track runs from topMargin to
                    // chartHeight minus topMargin, its end is pulled back by defaultSpan, and
                    // maxBound is the right edge. resetCursors runs only after all of these bounds
                    // are assigned.
                    view.cursorLimit = view.chartHeight - view.topMargin;
                    view.cursorEnd = view.cursorLimit - view.defaultSpan;
                    view.maxBound = view.rightEdge;
                    view.cursorStart = view.topMargin;
                    view.resetCursors();
                }
                if (view.cursorADirty) {
                    int i = view.leftMargin;
                    int padding = WaveformRenderer.labelPadding;
                    // scrollY lies below graphBottom by the sum of the two pads. scrollStartX is
                    // inset from the right edge by twice (labelPadding + defaultMargin + 10).
                    view.scrollY = view.graphBottom + ((int) (view.topPad + view.bottomPad));
                    view.scrollX = view.graphTop;
                    view.scrollStartX = view.chartWidth - ((padding + WaveformRenderer.defaultMargin + 10) * 2);
                    view.scrollStartY = i + padding + 50;
                }
                // applyCursors runs last, after every geometry field is updated. The layout count
                // rises only if it returns normally.
                view.applyCursors();
                this.onSizeChangedCount++;
            } catch (Exception e) {
            }
        }
    }
}
