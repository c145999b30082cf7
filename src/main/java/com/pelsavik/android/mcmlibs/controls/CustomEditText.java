/*
 * Edit text that treats the Done editor action as the end of input: it drops focus and dismisses
 * the soft keyboard instead of running the default handling.
 */
package com.pelsavik.android.mcmlibs.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose value is committed when it loses focus: the Done key clears the focus and
 * hides the keyboard, so the focus listeners of its users run.
 */
public class CustomEditText extends AppCompatEditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onEditorAction(int actionCode) {
		if (actionCode == EditorInfo.IME_ACTION_DONE) {
			clearFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The service can be null, and then only the focus is cleared.
			if (imm != null)
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			// Returning here skips super for Done, while every other action code still reaches it.
			return;
		}
		super.onEditorAction(actionCode);
	}
}
