/*
 * Handles a click on a prompt row by the action fixed at construction, and reaches the prompt's
 * host fragment and view model through the PromptView it was given.
 */
package app.settings;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.survey.ConfigEditorFragment;
import app.survey.SurveyViewModel;

/**
 * Action 0 toggles the menu, 1 opens the config editor, 2 forwards to button 0, and any other
 * value asks for a skip reason.
 */
public final class PromptRowListener implements View.OnClickListener {
    public final PromptView menu;
    public final int action;
    public PromptRowListener(PromptView m, int a){
        menu = m;
        action = a;
    }
    @Override public void onClick(View v) {
        switch (action){
            case 0:
                // Flips the current state, so repeated clicks alternate between open and closed.
                menu.setExpanded(!menu.isExpanded);
                break;
            case 1:
                // A failure opening the editor shows a short toast and a debug log instead of
                // ending the click with an exception.
                try {
                    SurveyViewModel viewModel = menu.host.viewModel;
                    // The prompt's views are rebuilt once the editor closes, so config changes show.
                    Runnable callback = () -> menu.host.bindSite(false);
                    // The editor is shown as a child of the host fragment under the tag Editor.
                    new ConfigEditorFragment(viewModel, callback).show(menu.host.getChildFragmentManager(), "Editor");
                } catch (Exception e) {
                    Toast.makeText(menu.getContext(), "Error opening Config Editor", Toast.LENGTH_SHORT).show();
                    Log.d("ConfigTest", "Exception: " + e.getMessage());
                }
                break;
            case 2:
                // Behaves exactly like a press of the prompt's first button.
                menu.onButtonClicked(0);
                break;
            default:
                // The skip-reason prompt is a static SiteFragment call that is given this row's
                // host.
                SiteFragment.askSkipReason(menu.host);
                break;
        }
    }
}
