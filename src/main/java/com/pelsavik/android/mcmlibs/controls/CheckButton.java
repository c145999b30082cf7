/*
 * Check box that lets callers attach a plain Runnable as its click handler and read the checked
 * state through isOn.
 */
package com.pelsavik.android.mcmlibs.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/** A check box with its label; setOnClick runs an action after each toggle. */
public class CheckButton extends AppCompatCheckBox {

	public CheckButton(Context context) {
		super(context);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClick(final Runnable action) {
		// Replaces any earlier click listener, and the lambda ignores the clicked view.
		setOnClickListener(v -> action.run());
	}

	public boolean isOn() {
		return isChecked();
	}
}
