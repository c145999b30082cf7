/*
 * Acts only on focus loss. It parses the trimmed field as an integer, treats text that does not
 * parse as 0, and clamps the value by kind against the activity's current onTime or offTime. It
 * writes the result back only when it differs or the field is blank, so any text watcher on the
 * field sees the corrected value.
 */
package app.survey;

import android.view.View;
import android.widget.EditText;

import com.pelsavik.android.tss.SyncWizActivity;

/**
 * Corrects a sync wizard field when it loses focus, by kind: 0 a cycle part is at least 200 ms,
 * 1 the ON delay and 2 the OFF delay lie within 0 and their part.
 */
public final class SyncWizFocusListener implements View.OnFocusChangeListener {
    public final SyncWizActivity activity;
    public final int kind;

    public SyncWizFocusListener(SyncWizActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            return;
        }
        EditText edit = (EditText) v;
        int value;
        try {
            value = Integer.parseInt(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        int corrected;
        switch (kind) {
            case 0:
                corrected = Math.max(value, 200);
                break;
            case 1:
                // With onTime 1000, typing 1500 becomes 1000 and -5 becomes 0; the bound is read
                // at focus loss, so a later change of onTime does not recheck this delay.
                corrected = Math.min(Math.max(value, 0), activity.onTime);
                break;
            default:
                corrected = Math.min(Math.max(value, 0), activity.offTime);
                break;
        }
        // A blank field parses to 0, which for kinds 1 and 2 usually equals its correction, so the
        // emptiness test is what writes the 0 into it; for kind 0 a blank field becomes 200.
        if (corrected != value || edit.getText().toString().trim().isEmpty()) {
            edit.setText(String.valueOf(corrected));
        }
    }
}
