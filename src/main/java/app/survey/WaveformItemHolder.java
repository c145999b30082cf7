/*
 * Builds each row's indicator in code: the constructor finds the row layout and appends a new
 * WaveformIndicatorView. The view is created with the adapter's activity cast to WaveformActivity.
 */
package app.survey;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mcmiller.sitesurvey.R;
import com.pelsavik.android.tss.WaveformActivity;

/** Row of the WaveformActivity list: a WaveformIndicatorView added to the waveItemLayout. */
public final class WaveformItemHolder extends RecyclerView.ViewHolder {
	public WaveformIndicatorView waveView;
	public LinearLayout itemLayout;

	public WaveformItemHolder(PointAdapter parent, View itemView) {
		super(itemView);
		itemLayout = itemView.findViewById(R.id.waveItemLayout);
		// The cast throws ClassCastException when the adapter's activity is not a
		// WaveformActivity.
		waveView = new WaveformIndicatorView((WaveformActivity) parent.activity, itemView.getContext());
		itemLayout.addView(waveView);
	}
}
