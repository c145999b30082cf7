package app.survey;

import android.widget.Toast;

import com.pelsavik.android.tss.TSSActivity;

/** Shows a toast message or finishes closing a survey. */
public final class ToastOrCloseTask implements Runnable {

    public final int kind;
    public final Object payload;
    public final boolean flag;

    public ToastOrCloseTask(Object payload, boolean flag, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Show a toast; flag selects the long duration.
                final String text = (String) this.payload;
                final int duration = this.flag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                // The static TSSActivity.current is the context, so the payload carries only the
                // text.
                Toast.makeText(TSSActivity.current, text, duration).show();
                break;
            }
            default: {
                // Finish closing the survey; flag tells whether closing succeeded.
                final CloseSurveyTask closeSurveyTask = (CloseSurveyTask) this.payload;
                if (flag) {
                    // The adapters are cleared before the site list is rebuilt and refreshed, so
                    // the closed survey's sites leave the table, and fragment 0 is shown last.
                    closeSurveyTask.activity.viewModel.adapter = null;
                    closeSurveyTask.activity.siteAdapter = null;
                    closeSurveyTask.activity.siteList.setAdapter(null);
                    closeSurveyTask.activity.setupSiteList(false);
                    TSSActivity.refreshSiteList();
                    closeSurveyTask.activity.showFragment(0);
                } else {
                    TSSActivity.showStatus("Error closing " + closeSurveyTask.surveyName, false);
                }
                break;
            }
        }
    }
}
