/*
 * Finishes a MessageActivity and returns its state to the caller. Mode 0 reports Action true and
 * any other mode reports Action false. Both also copy ShowOption, OptionChecked and Subject, so
 * the caller reads the option checkbox whichever button was pressed.
 */
package app.device;

import android.content.Intent;
import android.view.View;

import com.pelsavik.android.mcmlibs.MessageActivity;

/**
 * Handles the OK and Cancel button clicks on the message screen, returning the
 * chosen action back to the calling activity.
 */
public final class MessageClickListener implements View.OnClickListener {
    public final int mode;
    public final MessageActivity activity;

    public MessageClickListener(MessageActivity messageActivity, int mode) {
        this.mode = mode;
        this.activity = messageActivity;
    }

    public final void onClick(View view) {
        switch (mode) {
            case 0:
                Intent intent = new Intent();
                intent.putExtra("Action", true);
                intent.putExtra("ShowOption", activity.showOption);
                intent.putExtra("OptionChecked", activity.optionChecked);
                intent.putExtra("Subject", activity.subject);
                // Both buttons finish with result code -1 (RESULT_OK). The choice is carried only
                // in the Action extra, not in the result code.
                activity.setResult(-1, intent);
                activity.finish();
                return;
            default:
                Intent cancelIntent = new Intent();
                cancelIntent.putExtra("Action", false);
                cancelIntent.putExtra("ShowOption", activity.showOption);
                cancelIntent.putExtra("OptionChecked", activity.optionChecked);
                cancelIntent.putExtra("Subject", activity.subject);
                activity.setResult(-1, cancelIntent);
                activity.finish();
                return;
        }
    }
}
