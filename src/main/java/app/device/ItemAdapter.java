/*
 * Supplies RecyclerView rows for three kinds of list that share one adapter class: device scan
 * names, menu entries and pictures. onCreateViewHolder inflates the layout and holder for mode.
 * onBindViewHolder fills that holder from items and wires its click listeners, either back to the
 * owner activity or to per-picture listeners. Row position reaches the listeners through the view
 * id for devices and through the view tag for menu rows.
 */
package app.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.Picture;
import app.recycler.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import app.settings.PictureActionListener;
import app.settings.PictureViewHolder;

import com.pelsavik.android.mcmlibs.MenuActivity;
import com.mcmiller.sitesurvey.R;

import java.util.ArrayList;

/**
 * mode fixes the layout and the item type for the whole list: 0 is device names (CharSequence), 1
 * is MenuEntry menu rows, and any other value is Picture rows. items must hold that type or the
 * casts in onBindViewHolder throw.
 */
public final class ItemAdapter extends Adapter {

    /**
     * Not final, so the owner may swap the list. Binding and getItemCount read whichever list is
     * current.
     */
    public ArrayList<?> items;

    public final int mode;
    /**
     * Cast according to mode: device rows expect a DeviceScanActivity, and menu binding expects a
     * MenuActivity.
     */
    public final Object owner;

    public ItemAdapter(Object owner, ArrayList<?> items, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView;
        switch (mode) {
            case 0:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.device_scan_item, parent, false);
                return new DeviceViewHolder(this, itemView);
            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.menu_item, parent, false);
                return new MenuViewHolder(this, itemView);
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.picture_item, parent, false);
                return new PictureViewHolder(this, itemView);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        switch (mode) {
            case 0:
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) viewHolder;
                TextView deviceName = deviceViewHolder.deviceName;

                CharSequence name = (CharSequence) items.get(position);
                deviceName.setText(name);
                // The id carries the position to DeviceScanClickListener, which uses it to index
                // the device list.
                deviceViewHolder.itemView.setId(position);
                break;

            case 1:
                MenuViewHolder menuViewHolder = (MenuViewHolder) viewHolder;
                boolean last = false;
                final MenuEntry uiItem = (MenuEntry) items.get(position);

                // Menu tags are 1-based, so the row at position 0 gets tag 1.
                int itemPosition = position + 1;

                // With three entries, only position 2 counts as last and hides its separator.
                if (position == (items.size() - 1))
                    last = true;

                // iconId is used as a drawable resource id.
                menuViewHolder.iconView.setImageResource(uiItem.iconId);
                menuViewHolder.labelView.setText(uiItem.label);

                menuViewHolder.itemView.setTag(itemPosition);

                menuViewHolder.itemView.setOnClickListener(
                        ((MenuActivity) menuViewHolder.owner.owner).menuClickListener);

                // enabled enables or disables both the row and its icon.
                menuViewHolder.itemView.setEnabled(uiItem.enabled);
                // Icon taps are forwarded to the row, so both reach menuClickListener with the
                // same tag.
                menuViewHolder.iconView.setOnClickListener(v -> menuViewHolder.itemView.performClick());
                menuViewHolder.iconView.setEnabled(uiItem.enabled);

                menuViewHolder.separatorView.setVisibility(last ? View.GONE : View.VISIBLE);

                break;

            default:
                PictureViewHolder pictureViewHolder = (PictureViewHolder) viewHolder;

                Picture picture = (Picture) items.get(position);
                // The bound Picture is stored on the holder because a recycled holder shows
                // different pictures between binds.
                pictureViewHolder.picture = picture;
                pictureViewHolder.pictureImage.setImageBitmap(picture.bitmap);
                pictureViewHolder.noteText.setText(picture.note);
                // New listeners are created on every bind, 0 for edit and 1 for delete, and each
                // is given the holder.
                pictureViewHolder.editImage.setOnClickListener(
                        new PictureActionListener(pictureViewHolder, 0));
                pictureViewHolder.deleteImage.setOnClickListener(
                        new PictureActionListener(pictureViewHolder, 1));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows, and a null list throws here.
        return items.size();
    }
}
