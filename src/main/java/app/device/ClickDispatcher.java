/*
 * Routes a view click to one of five actions chosen by the id given at construction, with target
 * holding the object the action works on. The actions forward a menu row click, select a survey
 * site on the current activity, clear the incomplete-sites-only filter, ask for confirmation
 * before deleting a logged reading, or toggle a remedial detail view's expansion.
 */
package app.device;

import android.content.Intent;
import android.view.View;

import app.ui.AlertHelper;
import app.data.Reading;
import app.data.SurveySite;
import app.settings.LoggedReadingView;
import app.settings.RemedialDetailView;
import app.settings.SettingsFragment;
import app.settings.SiteFragment;
import app.survey.SurveyViewModel;
import app.survey.TestPointViewHolder;

import com.pelsavik.android.mcmlibs.controls.CheckButton;
import com.pelsavik.android.tss.TSSActivity;

import java.util.Objects;

/**
 * Click listener whose action is selected by its integer id.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int id;
    public final Object target;

    public ClickDispatcher(Object target, int id) {
        this.id = id;
        this.target = target;
    }

    public final void onClick(View view) {
        // The id selects both the action and the type target must have: 0 MenuViewHolder, 1 SurveySite,
        // 2 TestPointViewHolder, 3 LoggedReadingView, anything else RemedialDetailView. A mismatch
        // throws ClassCastException.
        switch (id) {
            case 0:
                ((MenuViewHolder) target).itemView.callOnClick();
                return;
            case 1:
                SurveySite site = (SurveySite) target;
                TSSActivity.current.selectSite(site);
                return;
            case 2:
                TestPointViewHolder holder = (TestPointViewHolder) target;
                SurveyViewModel viewModel = ((TSSActivity) holder.adapter.activity).viewModel;
                Objects.requireNonNull(viewModel);
                // Clearing the filter persists false under this preference key and clears the flag
                // on the view model. The site list is refreshed only when a survey is open, and
                // the adapter selection is refreshed at the end in every case.
                app.prefs.PrefStore.putBoolean("pref50213", false);
                viewModel.incompleteSitesOnly = false;
                if (viewModel.surveyOpen) {
                    TSSActivity.refreshSiteList();
                }
                TSSActivity host = (TSSActivity) holder.adapter.activity;
                // Only when shownFragment is exactly 1, a checked incomplete-sites box is also
                // unchecked.
                if (host.viewModel.shownFragment == 1) {
                    SettingsFragment settingsFragment = host.settingsFragment;
                    CheckButton checkButton = settingsFragment.incompleteSitesCheck;
                    if (checkButton != null && checkButton.isChecked()) {
                        settingsFragment.incompleteSitesCheck.setChecked(false);
                    }
                }
                holder.adapter.refreshSelection(false);
                return;
            case 3:
                LoggedReadingView loggedReadingView = (LoggedReadingView) target;
                SiteFragment siteFragment = loggedReadingView.host;
                Reading reading = loggedReadingView.reading;
                Objects.requireNonNull(siteFragment);
                // With no reading, the click does nothing. Otherwise the reading is stored in
                // lastMeasurement before the Delete/Cancel dialog, with code 1, is launched
                // through dialogLauncher.
                if (reading != null) {
                    siteFragment.lastMeasurement = reading;
                    Intent intent = AlertHelper.messageIntent(siteFragment.requireContext(), "Delete this reading?", 1, "Delete", "Cancel");
                    siteFragment.dialogLauncher.launch(intent);
                }
                return;
            default:
                RemedialDetailView remedialDetailView = (RemedialDetailView) target;
                // Each click flips the current expansion state.
                remedialDetailView.setExpanded(!remedialDetailView.expanded);
                return;
        }
    }
}
