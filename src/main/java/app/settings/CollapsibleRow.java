package app.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Collapsible row; only one of the owner's rows is expanded at a time
 */
public abstract class CollapsibleRow extends ConstraintLayout
{
    /**
     * parent.allRows lists every row that takes part in the one-expanded rule.
     */
    public final SiteFragment parent;
    public TextView label;
    public ConstraintLayout content;
    public boolean expanded;

    /**
     * Construct collapsible row
     * @param context App context
     */
    public CollapsibleRow(SiteFragment p, Context context)
    {
        super(context);
        expanded = false;
        parent = p;
    }

    // attribute set and style are not passed on to the layout
    public CollapsibleRow(SiteFragment p, Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, null, 0);
        expanded = false;
        parent = p;
    }

    /**
     * Set expanded state; manage only one row expanded at a time
     * @param expand true to expand this row
     */
    public void setExpanded(boolean expand)
    {
        // if expanding, need to collapse currently expanded row
        if (expand)
        {
            // Collapsing calls setExpanded(false), which does not loop, so recursion goes one
            // level deep. This row is included; if already expanded it is collapsed here and
            // expanded again below.
            for(int i = 0; i < parent.allRows.size(); i++)
            {
                CollapsibleRow row = parent.allRows.get(i);
                if (row.expanded)
                    row.setExpanded(false);
            }
            // label and content must be assigned before the first setExpanded call.
            content.setVisibility(View.VISIBLE);
            label.setText("-");
        }
        else
        {
            content.setVisibility(View.GONE);
            label.setText("+");
        }

        // Stored last, so the loop above still sees this row's previous state.
        expanded = expand;
    }
}
