/*
 * Progress dialog in the progress_dialog_ex style whose window is set to 75% opacity each time it
 * starts; any failure reaching the window attributes is ignored.
 */
package app.device;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import com.mcmiller.sitesurvey.R;

public final class TranslucentProgressDialog extends ProgressDialog {
    public TranslucentProgressDialog(Context ctx) {
        super(ctx, R.style.progress_dialog_ex);
    }

    @Override
    public void onStart() {
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0.75f;
            getWindow().setAttributes(params);
        } catch(Exception ignored){}
    }
}
