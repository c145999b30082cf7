/*
 * Draws the sync wizard's chart of readings on a Canvas the caller supplies, using the paints,
 * context and offset inherited from ChartBase. scanVoltageRange sets the voltage bounds and
 * inversion, and buildWaveformPoints maps up to readingCount readings from indexOffset to points
 * laid out right to left in 10 px steps. drawWaveforms draws the range text and then either those
 * points or the no-readings message. drawVoltageWaveform colours each point by replaying the
 * activity's on/off cycle schedule from baseTime across the activity's readings. New readings can
 * be queued from another thread into a separately locked list.
 */
package app.survey;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;

import app.device.ChartBase;
import app.device.DeviceManager;
import app.math.MeterSettings;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.pelsavik.android.tss.SyncWizActivity;
import com.mcmiller.sitesurvey.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * View to display collected readings in a waveform view.
 *
 */
@SuppressWarnings("JavadocReference")
public final class WaveformRenderer extends ChartBase
{
	public static final String logTag = WaveformRenderer.class.getSimpleName();
	/** String shown when there is no connection. */
	public static final String noneLabel = MyApplication.getResString(R.string.none);
	/**
	 * Static, so changing it affects renderers constructed afterwards, not existing ones.
	 */
	public static int defaultMargin = 20;

	public final SyncWizActivity activity;
	public int leftMargin, topMargin, rightEdge, bottomEdge;
	public int currentX, graphTop, plotRight, graphBottom;
	/** The text height in pixels. */
	public float lineHeight;
	public float textPadding;
	/** If true, voltages are shown in millivolts, else in volts. */
	public boolean useMillivolts;
	/* Index of first displayed point in {@link #readings}, set from {@link #indexOffset}. */
	public int firstIndex;
	/* Index of last displayed point in {@link #readings}, adjusted by {@link #indexOffset}. */
	public int lastIndex;
	/**
	 * Raw-typed and holding SyncWizReading objects, so every read casts; it is a list of its own,
	 * not activity.readings.
	 */
	public final ArrayList readings;

	public static int labelPadding = 5;
	/** {@link ArrayList} of Points of the {@link #readings} being displayed. */
	public ArrayList displayPoints;
	/** {@link ArrayList} of Points of the secondary trace being displayed. */
	public ArrayList rawPoints;
	/**
	 * Start at opposite infinities so the first in-range value scanned sets both. When inverted,
	 * maxVoltage holds the top-of-graph value, which is the smaller one.
	 */
	public double maxVoltage;
	public double minVoltage;
	public int scrollX, scrollY, scrollStartX, scrollStartY;
	/**
	 * Accumulated or recomputed by updateElapsedTime and shown in seconds by drawSummaryText.
	 */
	public long elapsedMs;
	public long lastTimestamp;
	public boolean showLabels;
	public boolean useRelativeTime;
	/**
	 * True when the voltage axis is drawn inverted, because the minimum voltage has the
	 * larger magnitude.
	 */
	public boolean inverted;
	public boolean autoScale;
	public WaveformView chartView;
	/**
	 * cursorStart and maxBound are the left and right limits used by positionCursors and
	 * resetCursors; cursorEnd and cursorLimit only pass through to the chart view's touch bounds.
	 */
	public int cursorStart, cursorEnd;
	public int maxBound;
	public int cursorLimit, cursorOffset, cursorLeft, cursorRight;
	/**
	 * The cursor window is 100 px wide, and its left edge sits scrollOffset px left of the touched
	 * x.
	 */
	public int windowWidth = 100;
	public int scrollOffset = 50;
	public int displayedCount;
	/**
	 * With labelInterval 0 the modulo in drawTimeMarkers throws ArithmeticException, which is
	 * caught and logged, so no markers are drawn.
	 */
	public int indexOffset, labelInterval;
	public int defaultSpan = 60;
	/** Maximum number of readings drawn; set by layout from the chart width. */
	public int readingCount = 0;
	public boolean secondaryEnabled;
	public float topPad, bottomPad;
	public boolean dirty;
	public boolean cursorADirty, cursorBDirty;

	/**
	 * Constructor for a new waveform chart.
	 *
	 * @param activity the {@link SyncWizActivity} that owns us
	 */
	public WaveformRenderer(SyncWizActivity activity)
	{
		super();
		this.activity = activity;

		// Geometry starts from defaultMargin: left and top edges at 20, right and bottom at 40, a
		// 20 px plot until the fields are reassigned.
		leftMargin = topMargin = defaultMargin;
		rightEdge = bottomEdge = defaultMargin + defaultMargin;
		currentX = defaultMargin;
		graphTop = defaultMargin;
		plotRight = defaultMargin + defaultMargin;
		graphBottom = defaultMargin + defaultMargin;
		labelInterval = 0;
		chartView = null;
		cursorStart = 0;
		cursorEnd = 0;
		maxBound = 0;
		cursorLimit = 0;

		cursorOffset = 0;
		cursorLeft = -1;
		cursorRight = -1;
		topPad = 40f;
		bottomPad = 45f;

		scrollX = scrollY = 0;
		scrollStartX = scrollStartY = 0;
		dirty = false;
		lastTimestamp = 0;
		elapsedMs = 0;
		displayedCount = 0;
		useRelativeTime = false;
		inverted = false;
		// Infinite bounds mean no range yet; drawVoltageRange prints empty text while they remain.
		maxVoltage = Double.NEGATIVE_INFINITY;
		minVoltage = Double.POSITIVE_INFINITY;
		textPadding = 5f;
		lineHeight = 30f;
		autoScale = true;
		indexOffset = 0;
		lastIndex = 0;
		firstIndex = 0;
		useMillivolts = false;
		// Both lists are final, so clearReadings empties them in place and every holder of these
		// references sees the change.
		readings = new ArrayList();
		pendingReadings = new ArrayList();
		hasPendingData = false;
		showSecondary = false;
		secondaryEnabled = false;
		cursorADirty = false;
		cursorBDirty = false;
		displayPoints = null;
		rawPoints = null;
		showLabels = true;
		connectionLabel = noneLabel;
		connectionId = null;
	}

	public final ArrayList pendingReadings;
	public boolean hasPendingData;

	public final void queueReading(SyncWizReading reading)
    {
		// Locks pendingReadings so a reading can be queued from another thread while clearReadings
		// empties the queue.
		synchronized(pendingReadings){
			pendingReadings.add(reading);
		}
	}

	/** term labels for displaying device information */
	public String connectionLabel;
	/** term labels for displaying device information */
	public String connectionId;
	/** If true, a second trace is drawn. */
	public boolean showSecondary;

	/**
	 * Clears under the readings lock, and the queue under its own; maxVoltage, minVoltage and cursor
	 * state keep their values.
	 */
	public final void clearReadings(){
		// Locks are taken readings first, then pendingReadings; a path taking them in the other
		// order could deadlock with this one.
		synchronized(readings)
		{
			// Remove the data:
			synchronized(pendingReadings) {
				pendingReadings.clear();
			}
			readings.clear();

			// Reset display used flags
			inverted = false;
			dirty = false;

			hasPendingData = false;

			// Reset display data values
			lastTimestamp = 0;
			elapsedMs = 0;
			displayedCount = 0;
			// The range text goes back to volts until something sets useMillivolts again.
			useMillivolts = false;
		}
	}

	/**
	 * Baseline of the first summary text line.
	 */
	public final float getTextBaseline()
	{
		// With the defaults: 20 + 5 + 30 = 55.
		return topMargin + labelPadding + lineHeight;
	}

	/**
	 * textPaint style, colour and size are restored at the end because drawVoltageWaveform keeps
	 * using the same paint for the dots.
	 */
	public final void drawStateLabel(Canvas canvas, Point target, boolean on) {
		Paint.Style oldStyle = textPaint.getStyle();
		int oldColor = textPaint.getColor();
		float oldSize = textPaint.getTextSize();

		// is on or off
		String message = activity.getString(on?R.string.on:R.string.off);

		// The label is placed 10 px right of the point; connY starts at the vertical middle
		// between topMargin and bottomEdge and decides which way the leader goes.
		int connX = target.x + 10;
		int connY = (bottomEdge + topMargin) / 2;
		int connYp10 = target.y;
		int connYm10 = target.y;
		// A point above the vertical middle gets a leader going down, otherwise up. For y=100 with
		// middle 200, the line runs 105 to 115 and the text sits at 135; for y=300 it runs 295 to
		// 285 with the text at 285.
		if (target.y < connY) {
			connYp10 += 5;
			connYm10 = connYp10 + 10;
			connY = connYm10 + 20;
		}
		else
		{
			connYp10 -= 5;
			connYm10 = connYp10 - 10;
			connY = connYm10;
		}

		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.BLACK);
		// The leader starts 5 px above or below the point and runs 10 px right and 10 px further
		// away.
		canvas.drawLine(target.x, connYp10, connX, connYm10, textPaint);

		// The label is 20 px high whatever lineHeight is; the old size is restored below.
		textPaint.setTextSize(20);
		canvas.drawText(message, connX, connY, textPaint);

		textPaint.setStyle(oldStyle);
		textPaint.setColor(oldColor);
		textPaint.setTextSize(oldSize);
		return;
	}

	/**
	 * activity.readings must be non-empty, since its first timestamp is read before the try. The
	 * schedule is the wizard's cycle: from its start time plus the correction, each ON part opens
	 * with its delay (A, then B) and each OFF part with its own (C, then D).
	 */
	public final void drawVoltageWaveform(Canvas canvas)
	{
		// Nothing is drawn before buildWaveformPoints has produced displayPoints.
		if(displayPoints==null){
			return;
		}

		// make a map of the state for each point
		HashMap<SyncWizReading,Integer> states = new HashMap<>();
		// This local shadows the field. states is keyed by the activity's objects but looked up
		// with this.readings, so a point gets a state colour only when both lists hold the same
		// reading objects.
		ArrayList<SyncWizReading> readings = activity.readings;
		long startTime = readings.get(0).timestamp;
		// phaseA is a working copy flipped while the schedule is walked; activity.phase itself is
		// left unchanged.
		boolean phaseA = activity.phase;
		// Start of the schedule: base plus offset plus the off offset of the current phase.
		long time = activity.baseTime + activity.prefCorrection +
				(phaseA ?
						activity.onDelay :
						activity.offDelay);
		boolean on;
		int stateOn;
		// The starting colours follow the phase: with phase set, readings before the first
		// boundary are green and the next off segment blue; otherwise red and magenta.
		if (activity.phase)
		{
			stateOn = activity.greenColor;
		}
		else
		{
			stateOn = activity.redColor;
		}
		int stateOff;
		if (activity.phase)
		{
			stateOff = activity.blueColor;
		}
		else
		{
			stateOff = activity.magentaColor;
		}

		// Walks the alternating segments until the first reading's time. An on step adds phaseXOn
		// - phaseXOff; an off step adds the other phase's off offset and flips the phase. With
		// phaseAOff 100 and phaseAOn 300, one on step moves time from base+offset+100 to
		// base+offset+300.
		for (on = true; time < startTime; on = !on)
		{
			if (on)
			{
				if (phaseA)
				{
					time += activity.onTime - activity.onDelay;
					stateOff = activity.magentaColor;
				}
				else
				{
					time += activity.offTime - activity.offDelay;
					stateOff = activity.blueColor;
				}
			}
			else
			{
				if (phaseA)
				{
					time += activity.offDelay;
					stateOn = activity.redColor;
				}
				else
				{
					time += activity.onDelay;
					stateOn = activity.greenColor;
				}
				phaseA = !phaseA;
			}
		}


		// Readings before time get the current on state. Each later reading advances the schedule
		// by exactly one segment, so a gap spanning several segments still moves only one step per
		// reading.
		for (int i = 0; i < readings.size(); i++)
		{
			// A reading exactly at the boundary time counts as past it.
			if (readings.get(i).timestamp < time)
			{
				//on
				states.put(readings.get(i), stateOn);
			}
			else
			{
				// With on set, this reading takes stateOff and the boundary moves by the current
				// part's length less its delay. Otherwise it moves by a delay, the reading takes
				// the new stateOn and the phase flips. Either way on toggles for the next
				// boundary.
				if (on)
				{
					// off
					states.put(readings.get(i), stateOff);
					if (phaseA)
					{
						stateOff = activity.magentaColor;
						time += activity.onTime - activity.onDelay;
					}
					else
					{
						stateOff = activity.blueColor;
						time += activity.offTime - activity.offDelay;
					}
				}
				else
				{
					if (phaseA)
					{
						time += activity.offDelay;
						stateOn = activity.redColor;
					}
					else
					{
						time += activity.onDelay;
						stateOn = activity.greenColor;
					}
					// on
					states.put(readings.get(i), stateOn);
					phaseA = !phaseA;
				}

				on = !on;
			}
		}
		try
		{
			textPaint.setColor(lineColor);
			textPaint.setStyle(Paint.Style.FILL);
			Point point;
			Path path = new Path();
			// Point 0 is the newest reading at the right, so the path is built right to left.
			for (int i = 0; i < displayPoints.size(); i++)
			{
				point = (Point) displayPoints.get(i);
				if (i > 0)
				{
					path.lineTo(point.x, point.y);
				}
				else
				{
					path.moveTo(point.x, point.y);
				}

				try
				{
					// Point i was built from readings[lastIndex - i], because buildWaveformPoints
					// walks from lastIndex downward. A reading with no state unboxes null, and the
					// catch colours it black.
					int state = states.get(this.readings.get(lastIndex-i));
					// A blue state labels the point ON and a magenta one OFF.
					if(state == activity.blueColor){
						drawStateLabel(canvas, point, true);
					}
					else if(state == activity.magentaColor){
						drawStateLabel(canvas, point, false);
					}

					// A is green, B blue, C red, anything else cyan; B and D also get an on/off
					// label.
					textPaint.setColor(state ==activity.greenColor?
							Color.GREEN :
							state==activity.blueColor ?
									Color.BLUE :
									state==activity.redColor ?
											Color.RED :
											Color.CYAN);

				}
				catch(Exception e)
				{
					textPaint.setColor(Color.BLACK);
				}

				// The FILL style set before the loop makes these solid dots of radius 5 px.
				canvas.drawCircle(point.x, point.y, 5, textPaint);
			}

			// The connecting path is stroked last, so it lies over the dots.
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setColor(Color.RED);
			textPaint.setStrokeWidth(1.0f);
			// Style, colour and stroke width stay on textPaint as set here; drawRawWaveform sets
			// only the colour, so its dots are drawn in this STROKE style.
			canvas.drawPath(path, textPaint);
		}
		catch (Exception ex)
		{
			// An exception outside the per-point catch skips the remaining dots and the path, and
			// is only logged.
			Log.e(SyncWizActivity.TAG, "DWV1 ERROR: " + ex.getMessage());
		}
		return;
	}

	public final void drawRawWaveform(Canvas canvas)
	{
		try
		{
			textPaint.setColor(lineColor);
			Point point;
			Path path = new Path();
			// Only called when showSecondary is set, in which case buildWaveformPoints has just
			// created rawPoints.
			for (int i = 0; i < rawPoints.size(); i++)
			{
				point = (Point) rawPoints.get(i);
				if (i > 0)
				{
					path.lineTo(point.x, point.y);
				}
				else
				{
					path.moveTo(point.x, point.y);
				}

				// Radius 3 px, smaller than the primary dots, with the path drawn over them in
				// green.
				canvas.drawCircle(point.x, point.y, 3, textPaint);
			}

			textPaint.setColor(Color.GREEN);
			canvas.drawPath(path, textPaint);
		}
		catch (Exception ex)
		{
			Log.e(logTag, "DWV2 ERROR: " + ex.getMessage());
		}
	}

	/**
	 * Draws the text version of the collected data values in the waveform view.
	 *
	 * @param canvas the {@link Canvas} on which to draw
	 */
	public final void drawVoltageRange(Canvas canvas)
	{
		float horizontalTextPosition;
		try{
			fillPaint.setColor(Color.BLACK);
			// The LEFT alignment stays on fillPaint afterwards; only the colour is put back to
			// textColor.
			fillPaint.setTextAlign(Paint.Align.LEFT);
			// With the defaults the text starts at 20 + 5 + 5 = 30 px.
			horizontalTextPosition = leftMargin + labelPadding + textPadding;

			if (!useMillivolts)
			{
				// A bound is still infinite when no reading has been scanned or every one was over
				// range; an empty string is drawn then. Max goes above the graph, min below
				// graphBottom.
				canvas.drawText(Double.isInfinite(maxVoltage) ?
								"" :
								String.format("%s %7.4fV",
										context.getString(R.string.max),maxVoltage),
						horizontalTextPosition, graphTop - textPadding, fillPaint);
				canvas.drawText(Double.isInfinite(minVoltage) ?
								"" :
								String.format("%s %7.4fV", context.getString(R.string.min),minVoltage),
						horizontalTextPosition, graphBottom + lineHeight, fillPaint);
			}
			else
			{
				// mV graph
				canvas.drawText(Double.isInfinite(maxVoltage) ?
								"" :
								String.format("%s %7.1fmV", context.getString(R.string.max),maxVoltage*1000),
						horizontalTextPosition, graphTop - textPadding, fillPaint);
				canvas.drawText(Double.isInfinite(minVoltage) ?
								"" :
								String.format("%s %7.1fmV", context.getString(R.string.min),minVoltage*1000),
						horizontalTextPosition, graphBottom + lineHeight, fillPaint);
			}
			fillPaint.setColor(textColor);
		}catch(Exception ex){Log.e(logTag,"DWVT ERROR: " + ex.getMessage());}

	}

	/**
	 * Builds the {@link Point} {@link ArrayList}s thar are displayed.
	 * This function populates the {@link #displayPoints} and {@link #rawPoints}
	 * {@link ArrayList}s with the {@link Point}s with contain the x,y coordinates of each circular
	 * indicator showing the (scaled) value of a {@link SyncWizReading} reading {@link #readings} on the
	 * main panel of the WaveformView.
	 *
	 * @return the number of {@link Point}s in {@link #displayPoints}
	 */
	public final int buildWaveformPoints()
	{
		Point point;
		// A new list is built on every call, so a list obtained from an earlier call is left as it
		// was.
		displayPoints = new ArrayList();
		try
		{
			// With indexOffset 5, 100 readings and readingCount 60, points cover indices 5..64.
			// Before layout readingCount is 0, lastIndex is below firstIndex and no points are built.
			// An index past the end throws into the catch, which keeps the points already added.
			lastIndex = indexOffset + Math.min(readings.size(), readingCount) - 1;
			firstIndex = indexOffset;
			// the voltage span of the graph
			double vRange = Math.abs(maxVoltage - minVoltage);
			// the height of the graph in pixels
			int fullGraphHeight = graphBottom - graphTop;
			SyncWizReading reading;
			double displayedVoltage;
			double rawValue;
			float yValue;

			Log.d(logTag,"CreateWaveformReadings vMax=" + maxVoltage + " vMin=" + minVoltage);
			double doubleValue;
			if (showSecondary)
			{
				rawPoints = new ArrayList();
			}

			// start at the right and step left for each older reading
			currentX = plotRight - 10;


			for (int i = lastIndex; i >= firstIndex; i--)
			{
				reading = (SyncWizReading) readings.get(i);

				doubleValue = reading.value;
				// Over-range readings are pinned to graphTop without clamping; other values are
				// clamped into the bounds so they stay on the plot.
				if (MeterSettings.isOverRange(doubleValue))
				{
					// over range, go to top of graph
					yValue = graphTop;
				}
				else
				{
					// check inversion
					if (inverted)
					{
						displayedVoltage = (doubleValue < maxVoltage) ? maxVoltage : doubleValue;
						displayedVoltage = (displayedVoltage > minVoltage) ? minVoltage : displayedVoltage;
					}
					else
					{
						// With bounds 5.2 and 4.7, graphTop 20 and graphBottom 120, the value 4.95
						// maps to 20 + (0.25 / 0.5) * 100 = 70.
						displayedVoltage = (doubleValue > maxVoltage) ? maxVoltage : doubleValue;
						displayedVoltage = (displayedVoltage < minVoltage) ? minVoltage : displayedVoltage;
					}
					// map absolute position between where the graph starts and ends
					yValue = (float) Math.abs((maxVoltage - displayedVoltage) / vRange)
							* fullGraphHeight + graphTop;
				}
				point = new Point(currentX, (int) yValue);
				displayPoints.add(point);

				if (showSecondary)
				{
					rawValue = Double.NaN;
					if (MeterSettings.isOverRange(rawValue))
					{
						// over range, go to bottom of graph
						yValue = graphTop + fullGraphHeight;
					}
					else
					{
						// check inversion
						if (inverted)
						{
							rawValue = ((rawValue < maxVoltage) ?
									maxVoltage :
									(rawValue > minVoltage) ? minVoltage : rawValue);
						}
						else
						{
							rawValue = ((rawValue > maxVoltage) ?
									maxVoltage :
									(rawValue < minVoltage) ? minVoltage : rawValue);
						}
						// map absolute position between where the graph starts and ends
						yValue = (float) Math.abs((maxVoltage - rawValue) / vRange)
								* fullGraphHeight + graphTop;
					}

					point = new Point(currentX, (int) yValue);
					rawPoints.add(point);
				}

				// then bump the x value for the next iteration
				currentX -= 10;
				// keep the X position inside the display field
				if (currentX < leftMargin)
				{
					currentX = leftMargin;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(logTag,"CWR ERROR: " + ex.getMessage());
		}
		// The count includes points added before an exception stopped the loop.
		return displayPoints.size();
	}

	/**
	 * This routine causes a message to be displayed when no readings are available.
	 *
	 * @param canvas the {@link Canvas} on which to draw
	 */
	public final void drawNoReadingsText(Canvas canvas)
	{
		// offset is inherited from ChartBase; the message is drawn only when it equals 2.
		if (offset != 2)
		{
			return;
		}

		try
		{
			fillPaint.setColor(textColor);
			fillPaint.setTextAlign(Paint.Align.CENTER);

			final String message = activity.getString(R.string.no_readings);
			// The halves are integer divisions before widening to float; the text sits 20 px above
			// centre.
			final float occh1 = leftMargin + (rightEdge - leftMargin) / 2;
			final float occh2  = topMargin + (bottomEdge - topMargin) / 2;
			final float occh3 = occh2 - 20;

            // Size 50 and CENTER alignment stay on fillPaint; drawSummaryText and drawTimeMarkers
            // set no size, so they draw at 50 after this has run.
            fillPaint.setTextSize(50f);
			canvas.drawText(message, occh1, occh3, fillPaint);
		}
		catch(Exception ex){Log.e(SyncWizActivity.TAG,"DWVT ERROR: " + ex.getMessage());}
	}

	/**
	 * Draws the voltage range and then either the waveforms or the no-readings text.
	 *
	 * @return 0 if readings were drawn, else -1
	 */
	public final int drawWaveforms(Canvas targetCanvas)
	{
		// The range text is drawn even with no points. -1 covers a null canvas, no points and a
		// caught exception.
		int result = -1;
		if (targetCanvas != null)
		{
			Log.d(logTag, "DrawWaveforms Start");
			try
			{
				// always draw the voltage range
				drawVoltageRange(targetCanvas);
				// set up and draw the waveform graph
				if (buildWaveformPoints() > 0)
				{
					Log.d(logTag, "DrawWaveforms DrawWaveformVoltage1");
					drawVoltageWaveform(targetCanvas);
					// The secondary trace is drawn over the primary one.
					if(showSecondary){
						drawRawWaveform(targetCanvas);
					}
					result = 0;
				}
				else
				{
					Log.d(logTag, "DrawWaveforms DrawNoReadingsText");
					drawNoReadingsText(targetCanvas);
				}
				Log.d(logTag, "DrawWaveforms End");
			}
			catch (Exception ex)
			{
				Log.e(logTag, "DW ERROR: " + ex.getMessage());
			}
		}
		return result;
	}

	/**
	 * Draws the displayed-readings count at the first baseline on the left and, with showLabels,
	 * the connection type and id right-aligned on the same baseline; addAnotherLine adds the
	 * elapsed time one line lower.
	 */
	public final void drawSummaryText(Canvas canvas, boolean addAnotherLine)
	{
		try
		{
	        canvas.drawText(context.getString(R.string.displayed_readings, displayedCount),
                    leftMargin + labelPadding + textPadding,
                    getTextBaseline(), fillPaint);
            if (showLabels)
            {
                fillPaint.setTextAlign(Paint.Align.RIGHT);
                String ct = connectionLabel;
                // Ids 8000 through 8999 are inclusive at the bottom and exclusive at the top; an
                // id that does not parse keeps the original label.
                if (DeviceManager.isIbtvmType(ct) && connectionId != null)
                {
                    // ids 8000 to 8999 are shown as VoltTab-W
                    boolean is8000;
                    try
                    {
                        int id = Integer.parseInt(connectionId);
                        is8000 = id >= 8000 && id < 9000;
                    }
                    catch (Exception ignored)
                    {
                        is8000 = false;
                    }
                    if (is8000)
                    {
                        ct = "VoltTab-W";
                    }
                }
                // A null connectionId prints as an empty id.
                canvas.drawText(context.getString(R.string.connected_type_id, ct,
                			(connectionId == null)?"":connectionId),
                        rightEdge - (labelPadding + textPadding),
                        getTextBaseline(), fillPaint);
            }
            // Alignment returns to LEFT for the duration line and for later draws with this paint.
            fillPaint.setTextAlign(Paint.Align.LEFT);
			// If we really want another line (time):
			if(addAnotherLine)
			{
				// Shown in seconds: 12345 ms becomes " 12.35".
				final String es_millis = String.format("%6.2f", elapsedMs/1000f);
                // The second baseline is lineHeight + textPadding below the first: 55 + 30 + 5 =
                // 90 with the defaults.
                canvas.drawText(context.getString(R.string.durationColon_seconds, es_millis),
                        leftMargin + labelPadding + textPadding,
                        getTextBaseline() + lineHeight + textPadding, fillPaint);
			}
		}
		catch(Exception ex){Log.e(logTag,"DWST ERROR: " + ex.getMessage());}
	}

	/**
	 * Draw the markers on the time (X) axis of the graph.
	 *
	 * @param canvas the {@link Canvas} on which to draw */
	public final void drawTimeMarkers(Canvas canvas)
    {
        // displayPoints is null until the first buildWaveformPoints call.
        if (readings.size() <= 0 || displayPoints == null)
        {
            return;
        }

        try
        {
            // get the total time elapsed since the start
            long msElapsed = getElapsedSinceStart();

            fillPaint.setTextAlign(Paint.Align.CENTER);
            // labelInterval must be above zero for any label to appear. With 10, labels fall at i
            // = 5, 15, 25 and so on.
            int last = labelInterval >> 1;

            for (int i = 0; i < displayPoints.size(); i++)
            {
                // For an interval of 1, last is 0 and every point is labelled.
                if(i % labelInterval == last)
                {
                    final Point p = (Point) displayPoints.get(i);
                    // Point i was built from readings[lastIndex - i], as in drawVoltageWaveform.
                    final SyncWizReading reading = (SyncWizReading) readings.get(lastIndex - i);
                    // start is the same for every label, since firstIndex does not change inside
                    // the loop.
                    final long start = ((SyncWizReading) readings.get(firstIndex)).timestamp;
                    // The label is elapsed-since-start plus this reading's timestamp minus
                    // timestamp[firstIndex]. With 1000 + 5000 - 3000 = 3000 ms, it reads "  3.00s".
                    final long ms = msElapsed + reading.timestamp
                            - start;
                    // get seconds for each time index
                    final float seconds = ms / 1000f;
                    final String timestamp = String.format("%6.2fs", seconds);
                    // The time text sits 10 px and its tick 35 px above bottomEdge, with the tick
                    // 3 px right of the point.
                    canvas.drawText(timestamp, p.x, bottomEdge - 10, fillPaint);
                    // draw a slash next to the text to indicate
                    // the tick mark of the x axis time
                    canvas.drawText("|", p.x + 3, bottomEdge - 35, fillPaint);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(logTag, "DWTM ERROR: " + ex.getMessage());
        }
    }

	/**
	 * Get the elapsed time, in milliseconds, between the first reading and the reading at
	 * {@link #firstIndex}.
	 * @return the {@code long} result, or 0 if it is negative or a {@link Throwable} was caught (not thrown).
	 */
	public final long getElapsedSinceStart()
    {
        long elapsed = 0;
        try
        {
            // Readings are taken as ascending by time. A negative difference is clamped to 0, and
            // an empty list or an index out of range logs and returns 0.
            final long estart = ((SyncWizReading) readings.get(firstIndex)).timestamp;
            final long eend = ((SyncWizReading) readings.get(0)).timestamp;
            // With timestamp 1000 at index 0 and 4000 at firstIndex, the result is 3000.
            elapsed = estart - eend;
            if (elapsed < 0)
            {
                elapsed = 0;
            }
        }
        catch (Exception ex)
        {
            Log.e(logTag, "GGST ERROR: " + ex.getMessage());
        }

        return elapsed;
    }

	/**
	 * Updates {@link #elapsedMs} and {@link #lastTimestamp} from the newest reading.
	 */
	public final void updateElapsedTime()
	{
		// An empty list leaves elapsedMs and lastTimestamp unchanged.
		if (readings.size() > 0)
		{
			final long newest = ((SyncWizReading) readings.get(readings.size() - 1)).timestamp;
			long elapsed;
			if (!useRelativeTime)
			{
				// In absolute mode the differences between successive calls accumulate.
				// lastTimestamp 0 means there was no earlier call, so the first call adds only 1
				// ms; a real timestamp of 0 is treated the same way.
				elapsed = elapsedMs + (lastTimestamp != 0 ? newest - lastTimestamp : 1);
			}
			else
			{
				// Relative mode replaces instead of accumulating: newest minus oldest, 9000 - 1000
				// = 8000.
				elapsed = newest - ((SyncWizReading) readings.get(0)).timestamp;
			}
			elapsedMs = elapsed;
			// lastTimestamp is updated in both modes, so a switch to absolute mode continues from
			// the newest timestamp seen.
			lastTimestamp = newest;
		}
	}

	/**
	 * Passes the touch bounds to {@link #chartView}.
	 */
	public final void applyCursors()
	{
		if (chartView == null)
		{
			return;
		}

		if (cursorBDirty)
		{
			// Target 0 is updated only when cursor B changed; target 1 always gets the graph area.
			// The dirty flags are not cleared here.
			chartView.setTouchBounds(0, cursorStart, cursorEnd, maxBound,
					cursorLimit);
		}
		chartView.setTouchBounds(1, leftMargin, graphTop,
				rightEdge, graphBottom);

		// if either cursor changed
		if(cursorADirty || cursorBDirty)
		{
			// Either dirty flag turns off the view's enabled and grid flags; this method never
			// turns them back on.
			chartView.enabled = false;
			chartView.gridEnabled = false;
		}
	}

	/**
	 * Places the cursor window around the given x position, kept inside the cursor bounds.
	 */
	public final void positionCursors(int x)
	{
		// With scrollOffset 50 and windowWidth 100, x=200 gives 150..250. If maxBound is 220, the
		// right edge is held at 215 and the left moves to 115. The right limit wins when the
		// bounds are narrower than the window.
		cursorLeft = x - scrollOffset;
		cursorRight = cursorLeft + windowWidth;
		final int rightLimit = maxBound - labelPadding;
		// The right limit is checked first, so the left limit is applied only when the right edge
		// fits.
		if (cursorRight > rightLimit)
		{
			cursorRight = rightLimit;
			cursorLeft = rightLimit - windowWidth;
		}
		else
		{
			final int leftLimit = cursorStart + labelPadding;
			if (cursorLeft < leftLimit)
			{
				cursorLeft = leftLimit;
				cursorRight = leftLimit + windowWidth;
			}
		}
		// cursorOffset is the right edge measured from cursorStart, less scrollOffset: for
		// 115..215 with cursorStart 0 it is 215 - 0 - 50 = 165.
		cursorOffset = cursorRight - cursorStart - scrollOffset;
	}

	/**
	 * reset cursors to initial positions
	 */
	public final void resetCursors()
	{
		// Without a change to cursor B, the window keeps its current position.
		if (cursorBDirty)
		{
			// Only cursor B's change moves the window back to the left limit.
			cursorLeft = cursorStart + labelPadding;
			cursorRight = cursorLeft + windowWidth;
			cursorOffset = cursorRight - cursorStart - scrollOffset;
		}
	}

	/**
	 * Finds the voltage range of the given readings, pads a narrow range and decides
	 * whether the graph is drawn inverted.
	 */
	public final void scanVoltageRange(ArrayList pts, boolean includeRaw)
	{
		// An exception leaves the bounds where the scan reached and inverted at its previous
		// value.
		try
		{
			minVoltage = Double.POSITIVE_INFINITY;
			maxVoltage = Double.NEGATIVE_INFINITY;
			double tmpVal;
			for (int i = 0; i < pts.size(); i++)
			{
				// pts must hold SyncWizReading objects; any other element throws on this cast and
				// ends the scan.
				tmpVal = ((SyncWizReading) pts.get(i)).value;
				// Over-range values are skipped. If all are skipped, the bounds stay infinite, the
				// padding test fails and inverted stays false.
				if (!MeterSettings.isOverRange(tmpVal))
				{
					if (tmpVal > maxVoltage)
					{
						maxVoltage = tmpVal;
					}
					if (tmpVal < minVoltage)
					{
						minVoltage = tmpVal;
					}
				}
				if (includeRaw)
				{
					tmpVal = Double.NaN;
					if (!MeterSettings.isOverRange(tmpVal))
					{
						if (tmpVal > maxVoltage)
						{
							maxVoltage = tmpVal;
						}
						if (tmpVal < minVoltage)
						{
							minVoltage = tmpVal;
						}
					}
				}
			}

			final double gap = 0.1; // minimum range as a fraction of the maximum

			// add some padding to the top and bottom of the graph
			// so that the waveform points don't touch the top
			final double range = Math.abs(maxVoltage - minVoltage);
			// A range narrower than 10% of max is widened evenly to exactly that. With max 5.0 and
			// min 4.9, padding (0.5-0.1)/2 = 0.2 gives 5.2 and 4.7.
			if(range < Math.abs(maxVoltage*gap))
			{
				// When maxVoltage is 0 the threshold is 0, so no padding is added; a negative max
				// is handled through the absolute values.
				double padding = Math.abs(((maxVoltage*gap)-range)/2.0);
				maxVoltage = maxVoltage + padding;
				minVoltage = minVoltage - padding;
			}

			//check whether or not to invert the drawing
			inverted = Math.abs(minVoltage) > Math.abs(maxVoltage);

			// After the swap maxVoltage always maps to the top of the graph. With 1 and -3,
			// maxVoltage becomes -3 and minVoltage becomes 1.
			if(inverted)
			{
				double tmp = maxVoltage;
				maxVoltage = minVoltage;
				minVoltage = tmp;
			}
		}
		catch (Exception ex)
		{
			Log.e(logTag, "SAS ERROR: " + ex.getMessage());
		}
	}
}
