/*
 * Mode 0 returns the checked entries of a SelectionActivity. Every other mode just finishes
 * without setting a result.
 */
package app.device;

import android.content.Intent;
import android.view.View;

import com.pelsavik.android.mcmlibs.SelectionActivity;

/**
 * Handles OK and Cancel button clicks on the selection screen, returning the
 * checked choices to the calling activity.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final int mode;
    public final SelectionActivity activity;

    public SelectionClickListener(SelectionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void onClick(View view) {
        switch (mode) {
            case 1:
            default:
                activity.finish();
                return;
            case 0:
                // The method makes two passes. The first counts checked entries to size the array,
                // and the second copies the choices at checked indices in order. For example,
                // checkedStates {true, false, true} with choices {"A", "B", "C"} gives {"A", "C"},
                // and none checked gives an empty array. choices is indexed by the same positions
                // as checkedStates.
                int j = 0;
                int k = 0;
                for (int count = 0; count != activity.checkedStates.length; count++) {
                    if (activity.checkedStates[count]) {
                        k++;
                    }
                }
                String[] answers = new String[k];
                j = 0;
                for (k = 0; k != activity.checkedStates.length; k++) {
                    if (activity.checkedStates[k]) {
                        answers[j] = activity.choices[k];
                        j++;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("Selections", answers);
                activity.setResult(-1, intent);
                activity.finish();
                return;
        }
    }
}
