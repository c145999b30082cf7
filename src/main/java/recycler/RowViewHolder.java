/*
 * Row holder that only passes its item view up to ViewHolder.
 */
package recycler;

import android.view.View;

import app.recycler.ViewHolder;

public class RowViewHolder extends ViewHolder {
    public RowViewHolder(View itemView) {
        super(itemView);
    }
}
