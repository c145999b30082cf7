/*
 * Feeds a RecyclerView in one of two modes fixed by the constructor: survey sites for TSSActivity
 * or waveform readings for WaveformActivity. In site mode, data holds every site and items holds
 * the filtered list that is counted and bound; applyFilter rebuilds items, and refreshSelection
 * keeps the highlighted site across a rebuild. In waveform mode, data holds JSON objects and each
 * row draws a trace from its own value towards its neighbours' values. Wherever members of the
 * activity are used, the activity is cast to that mode's type, so code for one mode must not run
 * in the other.
 */
package app.survey;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelsavik.android.tss.TSSActivity;
import com.pelsavik.android.tss.WaveformActivity;
import com.mcmiller.sitesurvey.R;

import java.util.ArrayList;

import org.json.JSONObject;

import app.data.Prompt;
import app.data.Reading;
import app.data.SurveySite;
import app.device.ClickDispatcher;
import androidx.recyclerview.widget.RecyclerView;

public final class PointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * 0 for sites and 1 for waveforms; set once and read by every switch below.
	 */
	public final int viewType;
	public final Activity activity;

	public ArrayList<SurveySite> items;
	public ArrayList data;
	/**
	 * In site mode selectedIndex is the highlighted position in items, or -1 when none. In
	 * waveform mode each bind overwrites both fields with the positions of neighbouring rows.
	 */
	public int selectedIndex;
	public int activeIndex;

	public PointAdapter (TSSActivity activity, ArrayList<SurveySite> data) {
		viewType = 0;
		this.activity = activity;
		items = new ArrayList<SurveySite> ();
		selectedIndex = 0;
		activeIndex = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources ().getDisplayMetrics ());
		this.data = data;
		// The filter runs here so items is filled, and never empty, before the first layout pass.
		applyFilter (activity.viewModel.incompleteSitesOnly);
	}

	public PointAdapter (WaveformActivity activity, Context context, ArrayList waveforms) {
		viewType = 1;
		this.activity = activity;
		selectedIndex = 0;
		activeIndex = 0;
		data = waveforms;
		// In waveform mode items stays empty; the rows come from data.
		items = new ArrayList<SurveySite> ();
		Log.d ("WaveTest", "WaveformRecyclerAdapter constructed. maxPx = " + activity.maxPixel);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int type) {
		switch (viewType) {
			case 0: {
				View view = LayoutInflater.from (parent.getContext ()).inflate (R.layout.test_point, parent, false);
				return new TestPointViewHolder (this, view);
			}
			default: {
				View view = LayoutInflater.from (parent.getContext ()).inflate (R.layout.waveform_item, parent, false);
				return new WaveformItemHolder (this, view);
			}
		}
	}

	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
		switch (viewType) {
			case 0: {
				TestPointViewHolder viewHolder = (TestPointViewHolder) holder;
				SurveySite point = items.get (position);

				// The lone placeholder from applyFilter shows only the blank-site text and gets no
				// click handlers from this method.
				if (items.size () == 1 && point.siteId == -1) {
					viewHolder.showDetails (true);
					return;
				}

				viewHolder.showDetails (false);

				int undoneCount = point.undoneCount;
				viewHolder.undoneCountText.setText ("" + undoneCount);
				int ncCount = point.noncompliantCount;
				viewHolder.ncCountText.setText ("" + ncCount);
				ArrayList prompts = point.prompts;
				if (prompts != null) {
					viewHolder.promptCountText.setText ("" + prompts.size ());
				}
				viewHolder.nameText.setText (point.name);
				viewHolder.pipelineText.setText ("Pipeline: " + point.pipeline);
				viewHolder.stationText.setText ("Station: " + (point.station != null ? point.station : 0d));
				// Red when any reading is noncompliant, else blue while work is undone, else
				// green; for example, nc 0 and undone 2 gives light_blue_900.
				viewHolder.setStatusColor (ncCount > 0 ? ((TSSActivity) activity).getColor (R.color.McMRedC) : (undoneCount > 0 ? ((TSSActivity) activity).getColor (R.color.light_blue_900) : ((TSSActivity) activity).getColor (R.color.McMGreenC)));
				if (position == selectedIndex) {
					viewHolder.testPointLayout.setBackgroundColor (((TSSActivity) activity).getColor (R.color.McMLightSteelBlueC));
					viewHolder.setTextColors (((TSSActivity) activity).getColor (R.color.McMWhiteC));
				}
				else {
					viewHolder.testPointLayout.setBackgroundColor (((TSSActivity) activity).getColor (R.color.test_point_bg));
					viewHolder.setTextColors (((TSSActivity) activity).getColor (R.color.textColor));
				}

				viewHolder.remedialIcon.setVisibility (!point.notes.isEmpty () ? View.VISIBLE : View.GONE);
				viewHolder.photoIcon.setVisibility (point.hasPictures ? View.VISIBLE : View.GONE);

				// Prompts are scanned until the first reading with instance 3; one such reading
				// anywhere in the site shows the skip icon.
				boolean hasSkipped = false;
				for (Prompt prompt : point.prompts) {
					for (Reading reading : prompt.getReadings ()) {
						if (reading.instance == 3) {
							hasSkipped = true;
							break;
						}
					}
					if (hasSkipped) break;
				}
				viewHolder.skipIcon.setVisibility (hasSkipped ? View.VISIBLE : View.GONE);

				viewHolder.testPointLayout.setOnClickListener (new ClickDispatcher (point, 1));
				viewHolder.testPointLayout.setOnLongClickListener (new SiteClonerLongClickListener (this, point));
				break;
			}
			default: {
				WaveformItemHolder viewHolder = (WaveformItemHolder) holder;
				JSONObject jsonObject = (JSONObject) data.get (position);
				try {
					// A String stored under voltsKey maps to maxPixel; a number is converted by
					// voltsToPosition.
					int mark = (jsonObject.get (((WaveformActivity) activity).voltsKey).getClass () == String.class) ? ((WaveformActivity) activity).maxPixel : WaveformActivity.voltsToPosition ((WaveformActivity) activity, jsonObject.getDouble (((WaveformActivity) activity).voltsKey));
					viewHolder.waveView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					viewHolder.waveView.setOnPaintColor (((WaveformActivity) activity).onOffMode ? ((WaveformActivity) activity).getResources ().getColor (R.color.backgroundblue) : ((WaveformActivity) activity).getResources ().getColor (jsonObject.getDouble (((WaveformActivity) activity).voltsKey) > 0 ? R.color.McMLimeC : R.color.McMLightOrangeC));
					// selectedIndex and activeIndex are reused here as the previous and next rows'
					// positions, and each falls back to this row's own mark at the first or last
					// row. For example, with marks 10, 40 and 25, the middle row gets previous 10
					// and next 25.
					selectedIndex = (position == 0) ? mark : ((((JSONObject) data.get (position - 1)).get (((WaveformActivity) activity).voltsKey).getClass () == String.class) ? ((WaveformActivity) activity).maxPixel : WaveformActivity.voltsToPosition ((WaveformActivity) activity, ((JSONObject) data.get (position - 1)).getDouble (((WaveformActivity) activity).voltsKey)));
					activeIndex = (position == data.size () - 1) ? mark : ((((JSONObject) data.get (position + 1)).get (((WaveformActivity) activity).voltsKey).getClass () == String.class) ? ((WaveformActivity) activity).maxPixel : WaveformActivity.voltsToPosition ((WaveformActivity) activity, ((JSONObject) data.get (position + 1)).getDouble (((WaveformActivity) activity).voltsKey)));
					int startVer0 = activeIndex;
					int endVer0 = selectedIndex;
					// The line runs from the next row's position to the previous row's; a negative
					// value leaves the view's old end in place.
					if (startVer0 >= 0) viewHolder.waveView.lineStartY = startVer0;
					if (endVer0 >= 0) viewHolder.waveView.lineEndY = endVer0;
					if (!((WaveformActivity) activity).onOffMode) {
						viewHolder.waveView.setOnPoint (mark);
					} else {
						// In on/off mode the off value is read under voltsOffKey with the same
						// String rule and the same neighbour lookup, and both points are assigned
						// directly instead of going through setOnPoint.
						int offMark = (jsonObject.get (((WaveformActivity) activity).voltsOffKey).getClass () == String.class) ? ((WaveformActivity) activity).maxPixel : WaveformActivity.voltsToPosition ((WaveformActivity) activity, jsonObject.getDouble (((WaveformActivity) activity).voltsOffKey));
						viewHolder.waveView.setOffPaintColor (((WaveformActivity) activity).getResources ().getColor (R.color.McMLimeC));
						selectedIndex = (position == 0) ? offMark : ((((JSONObject) data.get (position - 1)).get (((WaveformActivity) activity).voltsOffKey).getClass () == String.class) ? ((WaveformActivity) activity).maxPixel : WaveformActivity.voltsToPosition ((WaveformActivity) activity, ((JSONObject) data.get (position - 1)).getDouble (((WaveformActivity) activity).voltsOffKey)));
						activeIndex = (position == data.size () - 1) ? offMark : ((((JSONObject) data.get (position + 1)).get (((WaveformActivity) activity).voltsOffKey).getClass () == String.class) ? ((WaveformActivity) activity).maxPixel : WaveformActivity.voltsToPosition ((WaveformActivity) activity, ((JSONObject) data.get (position + 1)).getDouble (((WaveformActivity) activity).voltsOffKey)));
						viewHolder.waveView.onPoint = mark;
						viewHolder.waveView.offPoint = offMark;
					}
					// Outside on/off mode the two fields still hold the on values, so the off line
					// takes the same ends as the on line.
					int startVer1 = activeIndex;
					int endVer1 = selectedIndex;
					if (startVer1 >= 0) viewHolder.waveView.offLineStartY = startVer1;
					if (endVer1 >= 0) viewHolder.waveView.offLineEndY = endVer1;
				} catch (Exception ex) {
					Log.d ("WaveTest", "exception: " + ex.getMessage ());
				}
				break;
			}
		}
	}

	@Override
	public int getItemCount () {
		switch (viewType) {
			case 0:
				// applyFilter always leaves at least the placeholder, so the site list never
				// reports zero rows.
				return items.size ();
			default:
				return data.size ();
		}
	}

	/**
	 * The selection is tracked by site id rather than position, because filtering shifts
	 * positions. For example, site 7 at position 3 moves to position 1 if two earlier sites are
	 * filtered out, and becomes -1 if site 7 itself is dropped.
	 */
	public void refreshSelection (boolean showUndone) {
		int siteId = -1;
		try {
			siteId = items.get (selectedIndex).siteId;
		} catch (Exception ex) {
			// If selectedIndex is out of range, for example -1, the id is taken from the site open
			// in the survey fragment, but only when shownFragment is 2.
			if (((TSSActivity) activity).viewModel.shownFragment == 2) {
				SurveySite cm = ((TSSActivity) activity).surveyFragment.site;
				if (cm != null) siteId = cm.siteId;
			}
		}

		applyFilter (showUndone);

		SurveySite selected = null;
		for (SurveySite item : items) {
			if (item != null && item.siteId == siteId) {
				selected = item;
				break;
			}
		}
		// If the id stayed -1 and only the placeholder remains, the placeholder matches, so the
		// selection becomes 0.
		selectedIndex = selected != null ? items.indexOf (selected) : -1;
		notifyDataSetChanged ();
	}

	/**
	 * With showUndone, only sites whose undoneCount is above 0 are kept; otherwise all of data is
	 * copied over in order.
	 */
	public void applyFilter (boolean showUndone) {
		items.clear ();
		if (showUndone) {
			for (SurveySite point : (ArrayList<SurveySite>) data) {
				if (point.undoneCount > 0) items.add (point);
			}
		} else {
			items.addAll ((ArrayList<SurveySite>) data);
		}

		// An empty result gets one placeholder site with id -1, which onBindViewHolder turns into
		// the blank-site text.
		if (items.size () == 0) {
			SurveySite testPoint = new SurveySite ();
			testPoint.siteId = -1;
			items.add (testPoint);
		}
	}
}
