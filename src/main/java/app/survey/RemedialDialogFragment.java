/*
 * Lets the user choose a remediation from a list or type one, and add remarks, for a SiteNote.
 * Edits go to workingRecord, a copy, and RemedialClickListener moves them into originalRecord only
 * on save. The last option is the marker "*Text Input*", which shows the free text field and
 * clears the working remediation until text is confirmed. On recreation, onCreate restores the
 * working copy and the options from the saved state; originalRecord and onDone are not part of
 * that state.
 */
package app.survey;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.pelsavik.android.mcmlibs.controls.CheckButton;
import com.pelsavik.android.mcmlibs.controls.CustomEditText;
import com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner;
import com.mcmiller.sitesurvey.R;

import java.util.ArrayList;

import app.data.SiteNote;

public class RemedialDialogFragment extends DialogFragment {
	public static final String TAG = RemedialDialogFragment.class.getSimpleName ();

	public SiteNote originalRecord;
	public SiteNote workingRecord;
	public ArrayList<String> options = new ArrayList<> ();
	public RoundedOutlinedSpinner remediationSpinner;
	/**
	 * True while the marker option is selected; RemedialClickListener then takes the remediation
	 * from textInputEdit.
	 */
	public boolean textInputSelected = false;
	public ConstraintLayout textInputLayout;
	public CustomEditText textInputEdit;
	public CheckButton saveInputCheck;
	public CustomEditText remarksEdit;
	public Runnable onDone;

	public RemedialDialogFragment (SiteNote remediation, ArrayList<String> remedialOptions, Runnable tmpOnDone) {
		originalRecord = remediation;
		workingRecord = new SiteNote (-1);
		// With a null note, the working copy keeps its new values and originalRecord stays null,
		// which the save path treats as a new note.
		if (remediation != null) {
			workingRecord.siteId = remediation.siteId;
			workingRecord.remediation = remediation.remediation;
			workingRecord.remarks = remediation.remarks;
		}
		options.addAll (remedialOptions);
		// The marker is added after the caller's options, so with an empty list it is option 0.
		options.add ("*Text Input*");
		onDone = tmpOnDone;
	}

	/**
	 * Used when the framework recreates the dialog; the working record and options then come only
	 * from onCreate.
	 */
	@SuppressWarnings ("unused")
	public RemedialDialogFragment () {}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		if (savedInstanceState == null) return;

		workingRecord = new SiteNote (savedInstanceState.getInt ("TMP_SITE"));
		workingRecord.rowId = savedInstanceState.getInt ("TMP_ROW");
		workingRecord.setRemediation (savedInstanceState.getString ("TMP_REMEDIATION"));
		workingRecord.setRemarks (savedInstanceState.getString ("TMP_REMARKS"));
		// The saved list already ends with the marker, so it replaces options as a whole and
		// nothing is appended again.
		options = savedInstanceState.getStringArrayList ("OPTIONS");
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate (R.layout.fragment_remedial_prompt, container, false);

		remediationSpinner = root.findViewById (R.id.rosRemediation);
		remediationSpinner.setOptions (options);
		if (options.contains (workingRecord.remediation)) remediationSpinner.setSelection (options.indexOf (workingRecord.remediation));
		// "*Text Input*" shows the free text entry; any other item becomes the remediation.
		remediationSpinner.setOnItemSelectedListener ((index, item) -> {
			if (options.get (index).equals ("*Text Input*")) {
				workingRecord.setRemediation (null);
				textInputSelected = true;
				textInputLayout.setVisibility (View.VISIBLE);
			} else {
				workingRecord.setRemediation (options.get (index));
				textInputSelected = false;
				textInputLayout.setVisibility (View.GONE);
				((InputMethodManager) requireContext ().getSystemService (Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (root.getWindowToken (), 0);
			}
		});
		textInputLayout = root.findViewById (R.id.layoutTextInput);
		textInputEdit = root.findViewById (R.id.editTextInput);
		saveInputCheck = root.findViewById (R.id.chkSaveInput);

		// a remediation that is not among the options is shown as free text input
		String current = workingRecord.remediation;
		int selection;
		// With options A, B and the marker, a saved "Replace anode" selects index 2 and fills the
		// text field; a null or blank value gives indexOf -1, so the selection falls to index 0,
		// which is A.
		if ((current != null) && !current.trim ().isEmpty () && !options.contains (current)) {
			selection = options.indexOf ("*Text Input*");
			textInputEdit.setText (current);
		} else
			selection = Math.max (0, options.indexOf (current));
		remediationSpinner.setSelection (selection);
		// The state is set directly here, so it is correct whether or not setSelection notifies
		// the listener; a null remediation therefore becomes the first option, unless that option
		// is the marker.
		if (options.get (selection).equals ("*Text Input*")) {
			workingRecord.setRemediation (null);
			textInputSelected = true;
			textInputLayout.setVisibility (View.VISIBLE);
		} else {
			workingRecord.setRemediation (options.get (selection));
			textInputSelected = false;
			// Posted 100 ms later because getWindowToken returns null until root is attached to a
			// window.
			textInputLayout.postDelayed (() -> {
				((InputMethodManager) requireContext ().getSystemService (Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (root.getWindowToken (), 0);
			}, 100L);
		}

		remarksEdit = root.findViewById (R.id.editRemarks);
		remarksEdit.setText (workingRecord.remarks);

		root.findViewById (R.id.txtAddRemedial).setOnClickListener (new RemedialClickListener (this, 0));
		root.findViewById (R.id.txtCancelRemedial).setOnClickListener (new RemedialClickListener (this, 1));

		registerForActivityResult (new ActivityResultContracts.StartActivityForResult (), result -> {});

		return root;
	}

	@Override
	public void onResume () {
		try {
			getDialog ().getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} catch (Exception ex) {}
		try {
			getDialog ().getWindow ().setBackgroundDrawableResource (R.drawable.button_rounded);
		} catch (Exception ex) {}
		super.onResume ();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Keys must match those read back in onCreate.
		outState.putInt ("TMP_ROW", workingRecord.rowId);
		outState.putInt ("TMP_SITE", workingRecord.siteId);
		outState.putString ("TMP_REMEDIATION", workingRecord.remediation);
		outState.putString ("TMP_REMARKS", workingRecord.remarks);
		outState.putStringArrayList ("OPTIONS", options);
		super.onSaveInstanceState (outState);
	}
}
