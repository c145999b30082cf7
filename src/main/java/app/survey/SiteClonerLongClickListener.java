/*
 * Opens a SiteClonerFragment for the pressed site when the open survey allows cloning.
 */
package app.survey;

import android.view.View;

import app.data.SurveySite;
import com.pelsavik.android.tss.TSSActivity;

/**
 * Long-click listener for PointAdapter items.
 */
public final class SiteClonerLongClickListener implements View.OnLongClickListener {
    public final PointAdapter adapter;
    public final SurveySite site;

    public SiteClonerLongClickListener(final PointAdapter adapter, final SurveySite site) {
        this.adapter = adapter;
        this.site = site;
    }

    @Override
    public final boolean onLongClick(final View view) {
        // The check uses the adapter's activity, but the dialog is shown with
        // TSSActivity.current's view model and fragment manager.
        if (((TSSActivity) adapter.activity).viewModel.survey.allowCloning) {
            final TSSActivity current = TSSActivity.current;
            final SurveyViewModel viewModel = current.viewModel;
            new SiteClonerFragment(viewModel, site).show(current.getSupportFragmentManager(), "SiteCloner");
        }
        // Returning true consumes the long click even when cloning is not allowed.
        return true;
    }
}
