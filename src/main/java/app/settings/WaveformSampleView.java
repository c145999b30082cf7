/*
 * Draws a single sample of the waveform chart: an on dot with line segments to its neighbours and,
 * in wave-on mode, a second off dot with its own segments. The owning WaveformFragment sets the y
 * positions and colours through public fields and setters. onDraw reads them on every pass and
 * asks the fragment each time whether wave-on mode is active.
 */
package app.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

/**
 * Draws one waveform sample as a dot, with a line segment on each side.
 */
public final class WaveformSampleView extends View {

    /**
     * All y values are view pixels from the top. onPoint and offPoint are the dot centres, and the
     * four line fields are the far ends of the segments, at x = -radius on the left and at radius
     * + lineLength on the right.
     */
    public int radius, lineLength,
            canvasColor, onPaintColor, offPaintColor, lineColor,
            onPoint, offPoint,
            leftOnLineY, rightOnLineY, leftOffLineY, rightOffLineY;

    public Paint paint;

    public final WaveformFragment owner;

    public WaveformSampleView(WaveformFragment frag, Context context) {
        super(context);
        paint = new Paint();
        // lineLength is 8dp in pixels and radius is half of that; at density 3 these are 24 px and
        // 12 px.
        radius = lineLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        radius /= 2;
        owner = frag;
        offPoint = onPoint = 0;
        leftOnLineY = rightOnLineY = leftOffLineY = rightOffLineY = 0;
        onPaintColor = offPaintColor = Color.BLACK;
        // Both colours are resolved from app resources with this view's theme.
        canvasColor = MyApplication.getAppResources().getColor(R.color.windowBackground, getContext().getTheme());
        lineColor = MyApplication.getAppResources().getColor(R.color.textColor, getContext().getTheme());
        // Touches are dropped while another window covers this view.
        setFilterTouchesWhenObscured(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The whole canvas is filled first, so each draw replaces the previous frame.
        canvas.drawColor(canvasColor);
        paint.setColor(onPaintColor);
        paint.setStrokeWidth(5);
        // The dot is centred at x = radius, so its left edge sits at x = 0.
        canvas.drawCircle(radius, onPoint, radius,  paint);
        // The off dot and its segments are drawn only in wave-on mode.
        if (owner.isWaveOn()) {
            paint.setColor(offPaintColor);
            canvas.drawCircle(radius, offPoint, radius, paint);
        }
        paint.setColor(lineColor);
        // The lines are drawn after the dots, so they show on top of them.
        paint.setStrokeWidth(1);
        // The left segment starts at x = -radius, outside the view's left edge. The right segment
        // ends at radius + lineLength.
        canvas.drawLine(-radius, leftOnLineY, radius, onPoint, paint);
        // With lineLength equal to 2 × radius, the right segment ends at 3 × radius, which is 36
        // px at density 3.
        canvas.drawLine(radius, onPoint, radius + lineLength, rightOnLineY, paint);
        if (owner.isWaveOn()) {
            canvas.drawLine(-radius, leftOffLineY, radius, offPoint, paint);
            canvas.drawLine(radius, offPoint, radius + lineLength, rightOffLineY, paint);
        }
    }

    /**
     * None of these setters invalidates the view, so a new value appears only on the next draw.
     */
    public void setCanvasColor(int color) {
        canvasColor = color;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setOffPaintColor(int color) {
        offPaintColor = color;
    }

    public void setOffPoint(int pnt) {
        offPoint = pnt;
    }

    public void setOnPaintColor(int color) {
        onPaintColor = color;
    }

    public void setOnPoint(int pnt) {
        onPoint = pnt;
    }
}
