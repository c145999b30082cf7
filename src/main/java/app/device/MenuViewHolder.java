/*
 * Keeps the adapter that created the row and looks up the row's separator, icon and label views
 * once, at construction. Its itemView is the view whose click handler ClickDispatcher id 0
 * invokes.
 */
package app.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mcmiller.sitesurvey.R;

import recycler.RowViewHolder;

/**
 * Holds references to the menu row views (icon and label) for the menu list.
 */
public final class MenuViewHolder extends RowViewHolder {
    public final ItemAdapter owner;
    public View itemView;
    public View separatorView;
    public ImageView iconView;
    public TextView labelView;

    public MenuViewHolder(ItemAdapter itemAdapter, View itemView) {
        super(itemView);
        this.owner = itemAdapter;
        this.itemView = itemView;
        this.separatorView = itemView.findViewById(R.id.itemSeparator);
        this.iconView = (ImageView) itemView.findViewById(R.id.imageMenu1);
        this.labelView = (TextView) itemView.findViewById(R.id.textMenu1);
    }
}
