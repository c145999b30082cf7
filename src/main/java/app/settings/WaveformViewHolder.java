package app.settings;

import android.view.View;
import android.widget.LinearLayout;

import com.mcmiller.sitesurvey.R;

import androidx.recyclerview.widget.RecyclerView;

public final class WaveformViewHolder extends RecyclerView.ViewHolder {
    public WaveformView waveformView;
    public LinearLayout itemLayout;

    public WaveformViewHolder(WaveformAdapter parent, View itemView) {
        super(itemView);
        itemLayout = itemView.findViewById(R.id.waveItemLayout);
        // Each holder creates its own WaveformView in the inflated layout. This needs the
        // fragment's context to be set by this point.
        waveformView = new WaveformView(parent.fragment, parent.fragment.context);
        itemLayout.addView(waveformView);
    }
}
