/*
 * Runs one follow-up action for the settings or site screens, chosen by kind, casting owner and
 * arg to the types that kind needs. Kind 2 sleeps and then posts a scroll back onto the scroll
 * view. Kinds 3 and 4 open a writable SurveyDatabase, write one row, close it and rebind the site.
 * Any kind other than 2 or 3 takes the picture-note path.
 */
package app.common;

import android.view.View;

import app.data.Picture;
import app.data.SiteNote;
import app.database.SurveyDatabase;
import app.settings.ScrollRunnable;
import app.settings.SettingsFragment;
import app.settings.SiteFragment;

import com.pelsavik.android.tss.TSSActivity;

/**
 * Runnable whose kind picks the action: 2 scrolls the settings to a view that was just shown (run
 * on its own thread), 3 stores a remedial the dialog saved, 4 stores a picture note the dialog
 * saved.
 */
public final class FragmentAction implements Runnable {
    public final Object owner;
    public final Object arg;
    public final int kind;

    public FragmentAction(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                SettingsFragment fragment = (SettingsFragment) owner;
                View target = (View) arg;
                // Wait for the view that was just made visible to be laid out, then scroll so its
                // bottom edge reaches the bottom of the scroll view.
                try {
                    // The sleep blocks the running thread, so kind 2 has to run off the UI thread;
                    // the scroll itself goes through scrollView.post. An interrupt only shortens
                    // the wait.
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                // The target offset is the view's absolute top plus its height. For example, a top
                // of 800 and a height of 120 gives 920, which is passed together with the scroll
                // view's height.
                fragment.scrollView.post(new ScrollRunnable(fragment,
                        fragment.getAbsoluteTop(target) + target.getHeight(), fragment.scrollView.getHeight()));
                break;
            }
            case 3: {
                SiteFragment fragment = (SiteFragment) owner;
                SiteNote note = (SiteNote) arg;
                SurveyDatabase db = new SurveyDatabase();
                db.openWritableDatabase();
                int rowId = SurveyDatabase.saveRemedial(note, db);
                db.close();
                // A row id of -1 means the save failed. The note is then not added to the site and
                // the view is not rebound.
                if (rowId == -1) {
                    TSSActivity.postMessage("Error Saving Remedial", false);
                    return;
                }
                // The contains check stops an edited note from being listed twice.
                if (!fragment.site.notes.contains(note))
                    fragment.site.notes.add(note);
                fragment.bindSite(false);
                TSSActivity.refreshSiteList();
                break;
            }
            default: {
                SiteFragment fragment = (SiteFragment) owner;
                Picture picture = (Picture) arg;
                SurveyDatabase db = new SurveyDatabase();
                db.openWritableDatabase();
                int count = db.updateRow("Pictures", picture.rowId, SurveyDatabase.noteValues(picture));
                db.close();
                // When no row was updated only the message is shown. pendingPicture is still set
                // and the site is still rebound.
                if (count == 0)
                    TSSActivity.postMessage("Error saving note", false);
                fragment.pendingPicture = picture;
                fragment.bindSite(false);
                break;
            }
        }
    }
}
