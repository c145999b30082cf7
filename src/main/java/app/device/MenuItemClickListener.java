/*
 * Finishes a MenuActivity with a result. Mode 0 returns result code 0 (cancel) with an empty
 * intent. Any other mode returns -1 (OK) with the clicked view's integer tag under "MenuItem".
 */
package app.device;

import android.content.Intent;
import android.view.View;

import com.pelsavik.android.mcmlibs.MenuActivity;

/**
 * Handles clicks on menu items or cancel, finishing the menu activity.
 */
public final class MenuItemClickListener implements View.OnClickListener {
    public final int mode;
    public final MenuActivity activity;

    public MenuItemClickListener(MenuActivity menuActivity, int mode) {
        this.mode = mode;
        this.activity = menuActivity;
    }

    public final void onClick(View view) {
        switch (mode) {
            case 0:
                Intent cancelIntent = new Intent();
                activity.setResult(0, cancelIntent);
                activity.finish();
                return;
            default:
                int menuItem = 0;
                try {
                    // A missing or non-Integer tag falls back to item 0, so it cannot be told
                    // apart from a real item 0.
                    menuItem = ((Integer) view.getTag()).intValue();
                } catch (Exception e) {
                }
                Intent intent = new Intent();
                intent.putExtra("MenuItem", menuItem);
                activity.setResult(-1, intent);
                activity.finish();
                return;
        }
    }
}
