/*
 * Text view that sets its own visibility on every setText: null or whitespace-only text makes it
 * GONE and frees its layout space, and any other text shows it.
 */
package com.pelsavik.android.mcmlibs.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A TextView that is GONE while its text is blank and VISIBLE otherwise. */
public class SelfHidingTextView extends AppCompatTextView {

	public SelfHidingTextView(Context context) {
		super(context);
	}

	public SelfHidingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Runs after super so the visibility matches the text just set, for example "  " hides the
		// view and " a " shows it.
		setVisibility(text == null || text.toString().trim().isEmpty() ? GONE : VISIBLE);
	}
}
