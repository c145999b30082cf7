/*
 * Serves three buttons of a PromptActivity. Mode 0 asks the permission requester for missing
 * permissions and leaves the screen open. Mode 1 returns the typed text under "Input" with Action
 * true. Any other mode cancels. Both finishing modes pass back Subject.
 */
package app.device;

import android.content.Intent;
import android.view.View;

import com.pelsavik.android.mcmlibs.PromptActivity;

/**
 * Handles OK and Cancel button clicks on the prompt screen, returning the
 * entered text to the calling activity.
 */
public final class PromptClickListener implements View.OnClickListener {
    public final int mode;
    public final PromptActivity activity;

    public PromptClickListener(PromptActivity promptActivity, int mode) {
        this.mode = mode;
        this.activity = promptActivity;
    }

    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.permissionRequester.requestMissing();
                return;
            case 1:
                Intent intent = new Intent();
                intent.putExtra("Action", true);
                intent.putExtra("Input", activity.inputField.getText().toString());
                intent.putExtra("Subject", activity.subject);
                activity.setResult(-1, intent);
                activity.finish();
                return;
            default:
                Intent cancelIntent = new Intent();
                cancelIntent.putExtra("Action", false);
                cancelIntent.putExtra("Subject", activity.subject);
                // Unlike the OK path, cancel finishes with result code 0 and sends no Input extra.
                activity.setResult(0, cancelIntent);
                activity.finish();
                return;
        }
    }
}
