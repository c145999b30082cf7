/*
 * Handles the two buttons of RemedialDialogFragment, told apart by action: 0 saves the edited
 * remediation and any other value only dismisses. Saving reads the dialog's public fields
 * directly, so onCreateView must have assigned them first.
 */
package app.survey;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.database.SurveyDatabase;

public final class RemedialClickListener implements View.OnClickListener {
	public final int action;
	public final RemedialDialogFragment owner;

	public RemedialClickListener (RemedialDialogFragment owner, int action) {
		this.action = action;
		this.owner = owner;
	}

	@Override
	public void onClick (View v) {
		switch (action) {
			case 0: { // add remedial
				// With free text chosen, the trimmed text becomes the remediation unless it is
				// empty or equals the marker option. If the save box is checked, the text is also
				// stored as a reusable list item. Any failure in this block is ignored, and the
				// remediation stays as it was.
				if (owner.textInputSelected) try {
					String tmp = owner.textInputEdit.getText ().toString ().trim ();
					if (!tmp.isEmpty () && !tmp.equals ("*Text Input*")) {
						owner.workingRecord.setRemediation (tmp);
						if (owner.saveInputCheck.isChecked ()) if (!tmp.trim ().isEmpty ()) {
							SurveyDatabase database = new SurveyDatabase ();
							database.openWritableDatabase ();
							SurveyDatabase.insertOrUpdateRemedialListItem (tmp.trim (), database);
							database.close ();
						}
					}
				} catch (Exception ignored) {}
				boolean canSave = true;
				// With no remediation, onDone does not run and the dialog stays as it is.
				if (owner.workingRecord.remediation == null) {
					canSave = false;
					Toast.makeText (owner.requireContext (), "Select or enter a remediation", Toast.LENGTH_LONG).show ();
				}
				if (canSave) {
					try {
						owner.workingRecord.setRemarks (owner.remarksEdit.getText ().toString ());
					} catch (Exception ex) {
						Log.d (RemedialDialogFragment.TAG, "Error getting remarks. Exception: " + ex.getMessage ());
					}
					// A new note takes over the working record as a whole; an existing one is
					// updated field by field, so any holder of that object sees the change.
					if (owner.originalRecord == null) owner.originalRecord = owner.workingRecord;
					else {
						owner.originalRecord.siteId = owner.workingRecord.siteId;
						owner.originalRecord.remediation = owner.workingRecord.remediation;
						owner.originalRecord.remarks = owner.workingRecord.remarks;
					}

					owner.dismiss ();
					owner.onDone.run ();
				}
				break;
			}
			default: { // cancel remedial
				owner.dismiss ();
				break;
			}
		}
	}
}
