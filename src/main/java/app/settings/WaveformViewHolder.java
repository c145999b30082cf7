package app.settings;

import android.view.View;
import android.widget.LinearLayout;

import com.mcmiller.sitesurvey.R;

import androidx.recyclerview.widget.RecyclerView;

public final class WaveformViewHolder extends RecyclerView.ViewHolder {
    public WaveformSampleView sampleView;
    public LinearLayout itemLayout;

    public WaveformViewHolder(WaveformAdapter parent, View itemView) {
        super(itemView);
        itemLayout = itemView.findViewById(R.id.waveItemLayout);
        // Each holder creates its own WaveformSampleView in the inflated layout. This needs the
        // fragment's context to be set by this point.
        sampleView = new WaveformSampleView(parent.fragment, parent.fragment.context);
        itemLayout.addView(sampleView);
    }
}
