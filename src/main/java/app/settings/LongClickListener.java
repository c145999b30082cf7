/*
 * Shows the help text that the settings fragment maps to a long-pressed view in a message dialog;
 * a view with no entry gets no dialog.
 */
package app.settings;

import android.view.View;

import app.ui.AlertHelper;

public final class LongClickListener implements View.OnLongClickListener
{
    public final SettingsFragment host;

    public LongClickListener(SettingsFragment fragment) {
        host = fragment;
    }

    @Override
    public boolean onLongClick(View selected) {
        View v = selected;
        String helpText = (String) host.helpTexts.get(v);
        if (helpText != null) {
            AlertHelper.showMessage(host.getContext(), host.getActivity(), helpText);
        }
        // Returns true even without help text, so the long press is always consumed.
        return true;
    }
}
