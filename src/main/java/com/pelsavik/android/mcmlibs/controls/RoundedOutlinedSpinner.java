/*
 * Frame layout that shows a Spinner of strings over a rounded outline and takes its options from
 * android:entries or setOptions. The selectionMade flag is cleared whenever options are replaced
 * and set again by the spinner's overridden setSelection. Both listener wrappers pass item
 * selections on only while the flag is set, so events reach the listener only after a setSelection
 * call.
 */
package com.pelsavik.android.mcmlibs.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.mcmiller.sitesurvey.R;

import java.util.Arrays;
import java.util.List;

/** A Spinner of strings inside a rounded outlined box. */
public class RoundedOutlinedSpinner extends FrameLayout {

	/** Called with the index and text of the picked option. */
	public interface OnOptionSelected {
		void onSelected(int index, String item);
	}

	public final Spinner spinner;
	/**
	 * False from new options until a selection is made (by code or by a pick), so the first item
	 * that a new adapter shows by itself is not reported to the listener.
	 */
	public boolean selectionMade;

	public RoundedOutlinedSpinner(Context context) {
		this(context, null);
	}

	public RoundedOutlinedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.rounded_outline);
		// The anonymous subclass marks that a selection was made before the spinner changes
		// position, so the resulting callback already sees the flag set.
		spinner = new Spinner(context) {
			@Override
			public void setSelection(int position) {
				selectionMade = true;
				super.setSelection(position);
			}
		};
		addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Options may come from the layout's android:entries.
		android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
		// Null when the layout gives no entries, and then the spinner starts with no adapter.
		CharSequence[] entries = a.getTextArray(0);
		// Recycled only after the entries are read, because a TypedArray must not be used after
		// recycle.
		a.recycle();
		if (entries != null) {
			String[] options = new String[entries.length];
			for (int i = 0; i < entries.length; i++)
				options[i] = entries[i].toString();
			setOptions(options);
		}
	}

	public void setOptions(String[] options) {
		setOptions(Arrays.asList(options));
	}

	/**
	 * Builds a new ArrayAdapter over the given list on every call, so the earlier options and
	 * selection are dropped.
	 */
	public void setOptions(List<String> options) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectionMade = false;
		spinner.setAdapter(adapter);
	}

	/** An index outside the options (e.g. -1) leaves the selection as it is. */
	public void setSelection(int index) {
		// Checks the index against the current adapter, and with no adapter nothing happens. With
		// 3 options, index 2 selects the last one, while 3 or -1 is ignored.
		if (index >= 0 && spinner.getAdapter() != null && index < spinner.getAdapter().getCount())
			spinner.setSelection(index);
	}

	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
		// Wraps the given listener and replaces any listener set before, including one set through
		// the other overload.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Drops selection events until selectionMade is true, but onNothingSelected is
				// always forwarded.
				if (selectionMade)
					listener.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(parent);
			}
		});
	}

	public void setOnItemSelectedListener(final OnOptionSelected listener) {
		// Goes through the filtering overload, so the same selectionMade gate applies, and
		// nothing-selected events are discarded.
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// String.valueOf turns the adapter item into text, so a null item arrives as
				// "null".
				listener.onSelected(position, String.valueOf(parent.getItemAtPosition(position)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public View getSpinner() {
		return spinner;
	}
}
