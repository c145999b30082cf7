package app.survey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

import app.settings.WaveformFragment;

/**
 * Both kinds draw the same dashed line. They differ only in the default colour: black, or the
 * theme text colour.
 */
public final class DashedLineView extends View {
	/* This class is a simple class that draws a dashed line 3 dp below the top of the view.
	 * It has overwritten the onDraw method which sets the line color and type, then
	 * draws the line.
	 */

	public Paint paint = new Paint();  // The line paint object
	public int offsetY;        // The y coordinate to draw the line at.
	public int color;          // The color of the line object

	/**
	 * 0 for the context-only constructor and 1 for the fragment one. The fragment itself is not
	 * kept.
	 */
	public final int kind;           // Which constructor created this view.

	/* The constructor taking in the context, assigning a black line color, setting a Y offset
	 * to draw the line 3 dp below the top of the view, then sets the view to not respond to touch
	 * events if there is a surface covering it. This last bit its more a security fix
	 * than aesthetic.
    """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""*/
	public DashedLineView (Context con) {
		super (con);
		this.kind = 0;

		color = Color.BLACK;
		// 3 dp in pixels, truncated by the int cast. For example, at density 3.0 the line sits 9
		// px down.
		offsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, getResources().getDisplayMetrics());
		setFilterTouchesWhenObscured (true);
	}

	
	
	/* Constructor taking in the fragment and the context, assigning the theme's text color,
	 * setting a Y offset to draw the line 3 dp below the top of the view, then sets the view
	 * to not respond to touch events if there is a surface covering it. This last bit its
	 * more a security fix than aesthetic.
    """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""*/
	public DashedLineView (WaveformFragment fragment, Context con) {
		super (con);
		this.kind = 1;

		// Resolved from the app resources with this view's theme, so it follows the theme's text
		// colour.
		color = MyApplication.getAppResources ().getColor (R.color.textColor, getContext ().getTheme ());
		offsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, getResources().getDisplayMetrics());
		setFilterTouchesWhenObscured (true);
	}
// End DashedLineView constructor
// ------------------------------

	/* This is the overwritten onDraw method it simply sets the paint parameters to a stroke with thickness
	 * of 2px, it sets a dash line effect that draws a 10 pixel long line followed by a 5 pixel gap. It then sets
	 * the paint color and draws the line across the canvas at the Y offset.
    """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""*/
	@Override
	public void onDraw (Canvas canvas) {
		switch (kind) {
			case 0:
				paint.setColor(color);                              // Set the line color to be the color in the variable
				paint.setStrokeWidth(2);                            // Set the lines width to be 2 px
				// A new effect is built on every draw. With phase 0 the pattern starts with a dash
				// at x = 0 and repeats every 15 px, so a 300 px view gets 20 dashes.
				paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));//Set the dashed pattern
				canvas.drawLine(0, offsetY, getWidth(), offsetY, paint);    // Draw the line, WIDTH x Y-Start, WIDTH x Y-End, paint
				break;

			default:
				paint.setColor(color); 				                // Set the line color to be the color in the variable
				paint.setStrokeWidth(2);				            // Set the lines width to be 2 px
				paint.setPathEffect(new DashPathEffect(new float[] {10,  5}, 0));//Set the dashed pattern
				canvas.drawLine(0, offsetY, getWidth(), offsetY, paint);    // Draw the line, WIDTH x Y-Start, WIDTH x Y-End, paint
				break;
		}
	}
// End DashedLineView overwritten onDraw method
// -------------------------------------------------//
} // End DashedLineView class
//***********************************
