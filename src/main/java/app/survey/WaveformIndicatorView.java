package app.survey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.pelsavik.android.tss.WaveformActivity;

/**
 * Draws an "On" circle with two angled lines, plus an "Off" circle and lines in On/Off mode. The
 * setters only store values. Nothing here calls invalidate(), so changes show on the next draw.
 */
public final class WaveformIndicatorView extends View {
    public Paint paint = new Paint();
    public final WaveformActivity activity;
    public int canvasColor = Color.WHITE,
            onPaintColor = Color.BLACK,
            offPaintColor = Color.BLACK,
            lineColor = Color.BLACK;

    /**
     * 8 dp in pixels. For example, at density 3.0 this is 24 px, giving a radius of 12.
     */
    public int lineLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f,
            getResources().getDisplayMetrics());
    /**
     * Computed once from the initial lineLength. Later changes to lineLength do not update it.
     */
    public int radius = lineLength / 2;

    // Define indicator line coordinates:
    public int onPoint = 0;
    public int offPoint = 0;
    public int lineStartY = 0;
    public int lineEndY = 0;
    public int offLineStartY = 0;
    public int offLineEndY = 0;

    public WaveformIndicatorView(WaveformActivity act, Context context) {
        super(context);
        this.activity = act;
        // Touches are dropped while another window covers this view.
        setFilterTouchesWhenObscured(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(canvasColor);
        paint.setColor(onPaintColor);
        paint.setStrokeWidth(5);// makes entire figure thicker than line
        canvas.drawCircle(radius, onPoint, radius, paint);

        if (activity.onOffMode) {
            // Draw "Off" indicator circle:
            paint.setColor(offPaintColor);
            canvas.drawCircle(radius, offPoint, radius, paint);
        } // End "On/Off" mode indicator

        //  bottom left line:
        paint.setColor(lineColor);
        paint.setStrokeWidth(4);
        // Both lines meet at the circle centre (radius, onPoint). The left line starts left of the
        // view's edge, at -radius. The right line ends at radius + lineLength, for example 36 px
        // when the radius is 12.
        canvas.drawLine(-radius, lineStartY, radius, onPoint, paint);

        //bottom right line
        canvas.drawLine(radius, onPoint, radius + lineLength, lineEndY, paint);

        if (activity.onOffMode) {
            // Draw top angle-lines:
            canvas.drawLine(-radius, offLineStartY, radius, offPoint, paint);
            canvas.drawLine(radius, offPoint, radius + lineLength, offLineEndY, paint);
        } // End "On/Off" mode

    } // End of onDraw() method

    /**
     * Set the color of the Indicator View background:
     * @param color  The new color for the Canvas, encoded as an int.
     */
    public void setCanvasColor(int color) {
        canvasColor = color;
    } // End of setCanvasColor() method

    /**
     * Set the color of the indicator lines:
     * @param color  The new color for the lines, encoded as an int.
     */
    public void setLineColor(int color) {
        lineColor = color;
    } // End of setLineColor() method

    /**
     * Set the color of the off-state indicator circle:
     * @param color  The new color for the off-state indicator, encoded as an int.
     */
    public void setOffPaintColor(int color) {
        offPaintColor = color;
    } // End of setOffPaintColor() method

    public void setOffPoint(int point) {
        offPoint = point;
    } // End of setOffPoint() method

    /**
     * Set the color of the on-state indicator circle:
     * @param color  The new color for the on-state indicator, encoded as an int.
     */
    public void setOnPaintColor(int color) {
        onPaintColor = color;
    } // End of setOnPaintColor() method

    public void setOnPoint(int point) {
        onPoint = point;
    } // End of setOnPoint() method

} // End of WaveformIndicatorView class
//****************************************************************
