/*
 * Only afterTextChanged does work: it parses the whole trimmed text and stores it in the activity
 * field chosen by kind. It then asks for a redraw; the other two callbacks exist only to satisfy
 * TextWatcher.
 */
package app.survey;

import android.text.Editable;
import android.text.TextWatcher;

import com.pelsavik.android.tss.SyncWizActivity;

/**
 * Takes a typed number into the sync wizard, by kind: 1 correction, 2 ON cycle, 3 OFF cycle,
 * 4 ON delay, 0 OFF delay. Text that is not a number leaves the value as it was.
 */
public final class SyncWizTextWatcher implements TextWatcher {
    public final SyncWizActivity activity;
    public final int kind;

    public SyncWizTextWatcher(SyncWizActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int value;
        try {
            // Values are stored unclamped, so a delay larger than its cycle part stays in the
            // activity until SyncWizFocusListener corrects the text on focus loss.
            value = Integer.parseInt(s.toString().trim());
        } catch (NumberFormatException e) {
            return;
        }
        switch (kind) {
            case 1:
                activity.prefCorrection = value;
                break;
            case 2:
                activity.onTime = value;
                break;
            case 3:
                activity.offTime = value;
                break;
            case 4:
                activity.onDelay = value;
                break;
            // Any kind outside 1 to 4 lands here, which is how kind 0 becomes the OFF delay.
            default:
                activity.offDelay = value;
                break;
        }
        // A redraw follows every keystroke that leaves a valid number.
        activity.redraw();
    }
}
