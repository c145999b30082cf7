package app.device;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Holds the views of one selectable list row.
 */
public final class RowHolder {
    /**
     * Until set, all fields are null except index, which is 0.
     */
    public int index;
    public ImageView icon;
    public TextView title;
    public String subtitle;
    public CheckBox checkBox;
    public RadioButton radioButton;
}
