/*
 * Click handler for ManageSpaceActivity whose behaviour is fixed by the action code given at
 * construction: 0 counts taps and reveals the reset field, 1 starts a DeactivateTask, and any
 * other value stores the field's text and closes the activity.
 */
package app.device;

import android.view.View;

import com.pelsavik.android.mcmlibs.ManageSpaceActivity;

public final class ManageSpaceClickListener implements View.OnClickListener {

    public final ManageSpaceActivity activity;
    public final int action;

    public ManageSpaceClickListener(ManageSpaceActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch(action) {
            case 0: // the sixth tap reveals the input field
                if(++activity.infoTapCount >= 6) activity.resetInfoField.setVisibility(View.VISIBLE);
                break;
            case 1: // deactivate
                new DeactivateTask(activity, activity.self).execute();
                break;
            default: // save
                String reason = activity.resetInfoField.getText().toString().trim();
                // Empty or whitespace-only text is not stored, but the activity finishes anyway.
                if(reason.length() > 0) app.prefs.PrefStore.putString("pref1009", reason);
                activity.finish();
        }
    }
}
