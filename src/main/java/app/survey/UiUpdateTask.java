/*
 * Runs one piece of activity UI work, chosen by kind, directly against TSSActivity's public
 * fields. Kind 0 resets the reading texts. Kind 1 logs a reading to the selected or first open
 * prompt on the site fragment, unless GPS is required and unavailable. Kind 2 refreshes the
 * distance and current-location views. Any other kind blocks the running thread until the
 * activity's busy flag clears.
 */
package app.survey;

import android.util.Log;
import android.view.View;

import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

import app.ui.AlertHelper;
import app.data.GpsFix;
import app.data.SurveySite;
import app.settings.PromptView;
import app.settings.SiteFragment;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runnable posted by TSSActivity; kind selects the UI work to run.
 */
public final class UiUpdateTask implements Runnable {

    /**
     * Values 0, 1 and 2 pick their cases; every other value runs the default wait.
     */
    public final int kind;
    public final TSSActivity activity;

    public UiUpdateTask(TSSActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Reset the reading text views.
                if (this.activity.readingText != null) {
                    this.activity.readingText.setText(TSSActivity.dotsLabel);
                }
                if (this.activity.secondaryReadingText != null) {
                    this.activity.secondaryReadingText.setText(null);
                }
                break;
            }
            case 1: {
                // Log a reading, unless GPS is required for the site but not available.
                TSSActivity tssActivity = this.activity;
                // Nothing happens unless the site fragment (index 2) shows. In that case hasLocation is
                // also left unchanged.
                if (tssActivity.viewModel.shownFragment == 2) {
                    // Logging is refused only when all three hold: gpsStatus() is nonzero, the
                    // survey requires GPS, and the GPS image is not visible.
                    if (tssActivity.viewModel.gpsStatus() != 0 && tssActivity.viewModel.survey.gpsRequired
                            && tssActivity.gpsImage.getVisibility() != View.VISIBLE) {
                        String reason = (String) tssActivity.getResources().getText(R.string.please_wait_gps_avail);
                        Log.w(TSSActivity.logTag, "LogReading..." + reason);
                        // In this branch hasLocation is left unchanged.
                        AlertHelper.showMessage(tssActivity.activity, tssActivity.uiActivity, reason);
                        Log.w(TSSActivity.logTag, "LogReading...not logging reading because GPS is required but not available");
                    } else {
                        Log.d(TSSActivity.logTag, "LogReading...");
                        SiteFragment siteFragment = tssActivity.surveyFragment;
                        // Click the selected prompt, or else the first open one.
                        PromptView target = siteFragment.selectedRow;
                        // The labeled block lets the "No Open Prompt" path skip logReading with a
                        // break while still reaching the hasLocation reset below.
                        findPrompt:
                        {
                            if (target == null) {
                                ArrayList rows = siteFragment.promptRows;
                                // With no selected row and a null list, nothing is logged and no
                                // status is shown, but hasLocation is still cleared.
                                if (rows != null) {
                                    Iterator iterator = rows.iterator();
                                    // Walks to the first row whose isOpen is true; for rows
                                    // [closed, open, open] the second row logs.
                                    do {
                                        if (!iterator.hasNext()) {
                                            TSSActivity.showStatus("No Open Prompt", false);
                                            break findPrompt;
                                        }
                                        target = (PromptView) iterator.next();
                                    } while (!target.isOpen);
                                    target.logReading(0);
                                }
                            } else {
                                target.logReading(0);
                            }
                        }
                        // Cleared after every attempt in this branch, even when no open prompt was
                        // found.
                        tssActivity.hasLocation = false;
                    }
                }
                break;
            }
            case 2: {
                // Update the current location and distance/bearing display.
                SiteFragment siteFragment = this.activity.surveyFragment;
                // A null view model leaves every view untouched.
                if (siteFragment.viewModel != null) {
                    SurveySite waypoint = siteFragment.viewModel.currentPoint;
                    if (waypoint != null) {
                        // The distance text is refreshed only when a current point exists; the
                        // location views below are handled independently.
                        siteFragment.distanceView.setText(siteFragment.formatDistanceBearing(waypoint));
                    }
                    GpsFix gpsFix = siteFragment.viewModel.getCurrentFix();
                    if (gpsFix != null) {
                        // Six decimal places, so 51.5 shows as "51.500000"; String.format uses the
                        // default locale, so the decimal separator follows it.
                        siteFragment.currentLatView.setText(String.format("%.6f", Double.valueOf(gpsFix.latitude)));
                        siteFragment.currentLonView.setText(String.format("%.6f", Double.valueOf(gpsFix.longitude)));
                        siteFragment.currentAccView.setText(gpsFix.fixType);
                        // Shown once a fix exists; it is never hidden here.
                        siteFragment.currentLocationLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            default: {
                TSSActivity tssActivity = this.activity;
                // Wait for file sync to complete before continuing.
                synchronized (tssActivity.lock) {
                    // wait needs the monitor held, and wait(500) releases it while waiting and
                    // wakes at least every 500 ms to recheck busy, even without a notify. Any
                    // exception, including an interrupt, is swallowed, so the loop keeps waiting
                    // until busy is false.
                    while (tssActivity.busy) {
                        try {
                            Log.d("FileSync", "wait");
                            tssActivity.lock.wait(500L);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            }
        }
    }
}
