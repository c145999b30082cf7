/*
 * Holds one row of the device scan list: it caches the txtDevice text view and routes row clicks
 * to itemClickListener, so adapter.owner must be a DeviceScanActivity.
 */
package app.device;

import android.view.View;
import android.widget.TextView;

import app.recycler.ViewHolder;

import com.pelsavik.android.mcmlibs.DeviceScanActivity;
import com.mcmiller.sitesurvey.R;

public final class DeviceViewHolder extends ViewHolder {

    public final TextView deviceName;

    public DeviceViewHolder(ItemAdapter adapter, View itemView) {
        super(itemView);
        deviceName = itemView.findViewById(R.id.txtDevice);
        itemView.setOnClickListener(((DeviceScanActivity) adapter.owner).itemClickListener);
    }
}
