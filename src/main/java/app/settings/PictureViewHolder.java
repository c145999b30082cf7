/*
 * Caches the views of one picture row, found once when the holder is built, so rebinding avoids
 * repeated lookups. The adapter is kept so PictureActionListener can reach the owning fragment.
 * picture is null until something assigns it.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.Picture;
import app.device.ItemAdapter;

import com.mcmiller.sitesurvey.R;

import androidx.recyclerview.widget.RecyclerView;

public final class PictureViewHolder extends RecyclerView.ViewHolder {
    public final ItemAdapter adapter;
    public ImageView pictureImage;
    public TextView noteText;
    public ImageView editImage;
    public ImageView deleteImage;
    public Picture picture;

    public PictureViewHolder(ItemAdapter owner, View itemView){
        super(itemView);
        adapter = owner;
        pictureImage = itemView.findViewById(R.id.imgPicture);
        noteText = itemView.findViewById(R.id.txtNote);
        editImage = itemView.findViewById(R.id.imgEdit);
        deleteImage = itemView.findViewById(R.id.imgDelete);
    }
}
