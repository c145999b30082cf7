/*
 * Forwards check-box changes to a MessageActivity, using an activity and a mode that are both
 * fixed when the listener is built.
 */
package listeners;

import android.widget.CompoundButton;

import com.pelsavik.android.mcmlibs.MessageActivity;

/**
 * Mode 1 keeps MessageActivity's "don't show again" state in step with its check box.
 */
public final class OptionCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final MessageActivity activity;
    public final int mode;

    public OptionCheckedListener(MessageActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only mode 1 writes optionChecked; every other mode leaves the field as it was.
        if (mode == 1)
            activity.optionChecked = isChecked;
    }
}
