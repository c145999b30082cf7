/*
 * RecyclerView adapter that draws one column per JSON sample. Binding converts the sample's
 * "voltson" value, and in wave-on mode its "voltsoff" value, to pixels with
 * WaveformFragment.valueToPixel, and gives the column's sample view the pixel heights of its
 * neighbours so lines can join adjacent columns. A string in place of a number is drawn at the
 * fragment's pixelMax. prevPx and nextPx are scratch fields shared by all binds.
 */
package app.settings;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mcmiller.sitesurvey.R;

import java.util.ArrayList;

import org.json.JSONObject;

import androidx.recyclerview.widget.RecyclerView;

public final class WaveformAdapter extends RecyclerView.Adapter<WaveformViewHolder> {
    public final WaveformFragment fragment;

    /**
     * Neighbour heights from the latest bind; each bind overwrites them, so they mean nothing
     * outside onBindViewHolder.
     */
    public int prevPx = 0;
    public int nextPx = 0;

    /**
     * Constructor
     * @param parent Fragment showing the waveform
     * @param source Waveform samples
     */
    public WaveformAdapter(WaveformFragment parent, ArrayList<JSONObject> source) {
        Log.d("WaveTest", "WaveformRecyclerAdapter constructed. maxPx = " + parent.pixelMax);
        fragment = parent;
        items = source;
    }

    public ArrayList<JSONObject> items;

    @Override
    public final WaveformViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.waveform_item, parent, false);
        return new WaveformViewHolder(this, v);
    }

    @Override
    public final void onBindViewHolder(WaveformViewHolder holder, int position) {
        JSONObject element = items.get(position);
        // A missing key or non-numeric value throws here and is only logged, so the rest of the
        // bind is skipped and a reused holder keeps values from its previous item.
        try {
            int waveOnValue, waveOffValue;
            // a string value stands for an out-of-range reading and is drawn at the maximum
            waveOnValue = (element.get("voltson").getClass() == String.class)
                    ? fragment.pixelMax : WaveformFragment.valueToPixel(fragment, element.getDouble("voltson"));

            // Layout params are set again on each bind so the sample view fills the item.
            holder.sampleView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            ));

            // In wave-on mode the on dot is always blue. Otherwise it is lime for a positive
            // reading and orange for zero or below or a string.
            holder.sampleView.setOnPaintColor(
                    (fragment.isWaveOn()) ? fragment.getResources().getColor(R.color.backgroundblue)
                            : (element.optDouble("voltson") > 0)
                            ? fragment.getResources().getColor(R.color.McMLimeC)
                            : fragment.getResources().getColor(R.color.McMLightOrangeC)
            );

            // The first item has no previous sample, so its own height stands in; the last item
            // likewise uses its own height for the next one. A one-item list gives a flat line on
            // both sides.
            if (position == 0) {
                prevPx = waveOnValue;
            } else {
                prevPx = (items.get(position - 1).get("voltson").getClass() == String.class)
                        ? fragment.pixelMax
                        : WaveformFragment.valueToPixel(fragment, items.get(position - 1).getDouble("voltson"));
            }

            if (position == items.size() - 1) {
                nextPx = waveOnValue;
            } else {
                nextPx = (items.get(position + 1).get("voltson").getClass() == String.class)
                        ? fragment.pixelMax
                        : WaveformFragment.valueToPixel(fragment, items.get(position + 1).getDouble("voltson"));
            }

            int mLast = prevPx, mNext = nextPx;

            // The next sample's height goes to the left line end and the previous one's to the
            // right; a negative pixel value is skipped, leaving the view's earlier value in place.
            if (mNext >= 0)
                holder.sampleView.leftOnLineY = mNext;
            if (mLast >= 0)
                holder.sampleView.rightOnLineY = mLast;

                // Without wave-on only the on point is set, and prevPx and nextPx still hold the
                // on-line neighbours, which the lines below copy into the off-line ends.
                if (!fragment.isWaveOn()) {
                    holder.sampleView.setOnPoint(waveOnValue);
                } else {
                    // In wave-on mode the same neighbour lookup is repeated for "voltsoff", with
                    // the off dot in lime.
                    waveOffValue = (element.get("voltsoff").getClass() == String.class)
                            ? fragment.pixelMax : WaveformFragment.valueToPixel(fragment, element.getDouble("voltsoff"));

                    holder.sampleView.setOffPaintColor(fragment.getResources().getColor(R.color.McMLimeC));

                    if (position == 0) {
                        prevPx = waveOffValue;
                    } else {
                        prevPx = (items.get(position - 1).get("voltsoff").getClass() == String.class)
                                ? fragment.pixelMax
                                : WaveformFragment.valueToPixel(fragment, items.get(position - 1).getDouble("voltsoff"));
                    }

                    if (position == items.size() - 1) {
                        nextPx = waveOffValue;
                    } else {
                        nextPx = (items.get(position + 1).get("voltsoff").getClass() == String.class)
                                ? fragment.pixelMax
                                : WaveformFragment.valueToPixel(fragment, items.get(position + 1).getDouble("voltsoff"));
                    }

                    holder.sampleView.setOnPoint(waveOnValue);
                    holder.sampleView.setOffPoint(waveOffValue);
                }

                // Same rule as for the on line: negative heights leave the off-line ends
                // unchanged.
                if (nextPx >= 0)
                    holder.sampleView.leftOffLineY = nextPx;
                if (prevPx >= 0)
                    holder.sampleView.rightOffLineY = prevPx;

        } catch (Exception e) {Log.d("WaveTest", "exception: " + e.getMessage());}
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Returns the last item; the list must not be empty or ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public final JSONObject getOldest() {
        return items.get(items.size() - 1);
    }

}
