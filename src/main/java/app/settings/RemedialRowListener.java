/*
 * Acts on one RemedialDetailView row through the row's host SiteFragment and the SiteNote it
 * holds. Editing passes the note to openRemedial. Deleting does not remove anything here: it
 * stores the note on the fragment and launches a confirmation dialog whose result comes back
 * through the fragment's dialogLauncher.
 */
package app.settings;

import android.view.View;

import app.data.SiteNote;
import app.ui.AlertHelper;

import java.util.Objects;

/**
 * Handles clicks on a RemedialDetailView row. The mode given to the constructor picks the action:
 * 0 toggles the row, 1 opens the remedial dialog, and any other value asks to delete the row's
 * note.
 */
public final class RemedialRowListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                RemedialDetailView rows = this.row;
                // Toggles the row, so a second click collapses it again.
                rows.setExpanded(!rows.expanded);
                return;
            case 1:
                RemedialDetailView editRow = this.row;
                SiteFragment fragment2 = editRow.host;
                // The row's detail is cast to SiteNote, so this mode expects a remedial row; a
                // null detail reaches openRemedial as null.
                SiteNote note = (SiteNote) editRow.detail;
                fragment2.openRemedial(note);
                // The site is rebound after the dialog opens, so the remedial rows reflect the
                // current site data.
                fragment2.bindSite(false);
                return;
            default:
                RemedialDetailView deleteRow = this.row;
                SiteFragment fragment4 = deleteRow.host;
                SiteNote note2 = (SiteNote) deleteRow.detail;
                // A row without a host fails here with a NullPointerException, before the note is
                // checked.
                Objects.requireNonNull(fragment4);
                // A row with no note does nothing, so no delete dialog can open without a target.
                if (note2 != null) {
                    // This is set before the dialog is launched, so it already holds the note when
                    // the confirm result comes back.
                    fragment4.pendingRemedial = note2;
                    fragment4.dialogLauncher.launch(AlertHelper.messageIntent(fragment4.requireContext(), "Delete this remedial?", 6, "Delete", "Cancel"));
                    return;
                }
                return;
        }
    }

    public final int mode;
    public final RemedialDetailView row;
    /**
     * mode picks the click action, and rows is the row the click acts on.
     */
    public RemedialRowListener(RemedialDetailView rows, int i) {
        this.mode = i;
        this.row = rows;
    }
}
