/*
 * Handles taps on the icons of one picture row. Kind 0 opens the note for the row's picture
 * through the owning SiteFragment. Any other kind stores the picture as the fragment's pending
 * deletion and launches a confirmation dialog. The adapter's owner must be a SiteFragment, or the
 * casts throw.
 */
package app.settings;

import android.content.Intent;
import android.view.View;

import app.ui.AlertHelper;
import app.data.Picture;

public final class PictureActionListener implements View.OnClickListener {

    public final PictureViewHolder holder;
    public final int kind;

    public PictureActionListener(PictureViewHolder holder, int action) {
        kind = action;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((SiteFragment)holder.adapter.owner).showPictureNote(holder.picture);
                break;
            default: {
                SiteFragment fragment = (SiteFragment) holder.adapter.owner;
                Picture picture = holder.picture;
                // A holder with no picture bound ignores the delete tap.
                if (picture != null) {
                    // Remember the picture and ask for confirmation before deleting it
                    fragment.pictureToDelete = picture;
                    // The dialog result comes back through the fragment's dialogLauncher, with
                    // pictureToDelete already set before launch.
                    Intent intent = AlertHelper.messageIntent(fragment.requireContext(), "Delete this picture?", 8, "Delete", "Cancel");
                    fragment.dialogLauncher.launch(intent);
                }
                break;
            }
        }
    }
}
