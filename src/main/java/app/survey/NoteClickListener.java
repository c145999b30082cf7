/*
 * Handles the picture note dialog's buttons: action 0 saves the edited note and every other action
 * just dismisses.
 */
package app.survey;

import android.util.Log;
import android.view.View;

import com.pelsavik.android.tss.TSSActivity;

import java.util.Objects;

/**
 * Click listener for PictureNoteFragment's buttons.
 */
public final class NoteClickListener implements View.OnClickListener {
    public final int action;
    public final PictureNoteFragment owner;

    public NoteClickListener(final PictureNoteFragment owner, final int i) {
        this.action = i;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            case 0: {
                // Save note
                try {
                    final String note = owner.noteEdit.getText().toString();
                    // An unchanged note does nothing, leaving the dialog open; a changed one is
                    // stored on the picture, the dialog dismissed and then saveCallback run.
                    if (!Objects.equals(note, owner.picture.note)) {
                        owner.picture.note = note;
                        owner.dismiss();
                        owner.saveCallback.run();
                    }
                } catch (Exception ex) {
                    // Any exception is logged, shown to the user, and still closes the dialog.
                    Log.e(PictureNoteFragment.TAG, "Error saving note. Exception: " + ex.getMessage());
                    TSSActivity.postMessage("Error saving note", false);
                    owner.dismiss();
                }
                return;
            }
            default: {
                // Cancel note edit
                owner.dismiss();
                return;
            }
        }
    }

}
