/*
 * Lets subclasses create view holders through a one-argument onCreateViewHolder. The framework's
 * two-argument version is final and drops the view type, so every item gets the same kind of
 * holder. redrawItem and refresh are short names for the notify calls.
 */
package app.recycler;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.Adapter whose subclasses create holders without a view type.
 */
public abstract class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent);
    }

    /**
     * Redraws the item at position.
     */
    public final void redrawItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Redraws the whole list.
     */
    public final void refresh() {
        notifyDataSetChanged();
    }
}
