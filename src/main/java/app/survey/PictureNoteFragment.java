/*
 * Shows one picture with an editable note in a full-screen dialog, filling the image and the text
 * field from the held Picture. After the dialog is recreated, the picture is reloaded from the
 * Pictures table by the row id that onSaveInstanceState stored, so the key written there and the
 * key read in onCreate must stay the same. The save and cancel views each get a NoteClickListener
 * built with this fragment, told apart only by the number passed.
 */
package app.survey;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.pelsavik.android.mcmlibs.controls.CustomEditText;
import com.mcmiller.sitesurvey.R;

import app.data.Picture;
import app.database.PictureSchema;
import app.database.SurveyDatabase;

public class PictureNoteFragment extends DialogFragment {
	public static final String TAG = RemedialDialogFragment.class.getSimpleName ();

	public Picture picture;
	public Runnable saveCallback;
	public CustomEditText noteEdit;

	/**
	 * The framework uses the no-argument constructor when it recreates the dialog; the empty
	 * picture gives onSaveInstanceState and onCreateView something to read until onCreate swaps in
	 * the stored row.
	 */
	public PictureNoteFragment () {
		picture = new Picture (null);
	}

	public PictureNoteFragment (Picture picture, Runnable saveCallback) {
		this.picture = picture;
		this.saveCallback = saveCallback;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		if (savedInstanceState == null) return;

		// A missing key makes getInt return 0, so the query then looks for rowid 0.
		int tmpRow = savedInstanceState.getInt ("TMP_ROW");
		SurveyDatabase database = new SurveyDatabase ();
		database.openWritableDatabase ();
		Picture picture = null;
		Cursor cursor = null;
		try {
			database.openWritableDatabase ();
			// The row id is an int joined straight into the selection, so at most one row matches
			// and only the first is read.
			cursor = database.db.query (false, "Pictures", PictureSchema.columnNames (), "rowid = " + tmpRow, null, null, null, null, null);
			if (cursor.moveToFirst ())
				picture = new Picture (cursor);
		} catch (Exception ex) {
		} finally {
			try {
				cursor.close ();
			} catch (Exception ignored) {}
		}
		database.close ();

		// If no row matches or the query throws, the placeholder picture stays.
		if (picture != null) this.picture = picture;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate (R.layout.fragment_picture_note_prompt, container, false);

		((ImageView) root.findViewById (R.id.imgPicture)).setImageBitmap (picture.bitmap);
		noteEdit = root.findViewById (R.id.editNote);
		noteEdit.setText (picture.note);

		root.findViewById (R.id.txtSavePictureNote).setOnClickListener (new NoteClickListener (this, 0));
		root.findViewById (R.id.txtCancelPictureNote).setOnClickListener (new NoteClickListener (this, 1));

		return root;
	}

	@Override
	public void onResume () {
		try {
			// Each window change is tried on its own, so a failure in one, such as no dialog yet,
			// still lets the other apply and leaves the dialog at its default look.
			getDialog ().getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} catch (Exception ex) {}
		try {
			getDialog ().getWindow ().setBackgroundDrawableResource (R.drawable.button_rounded);
		} catch (Exception ex) {}
		super.onResume ();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Only the row id is kept; note text typed but not yet written to the table is not part of
		// the saved state.
		outState.putInt ("TMP_ROW", picture.rowId);
		super.onSaveInstanceState (outState);
	}
}
