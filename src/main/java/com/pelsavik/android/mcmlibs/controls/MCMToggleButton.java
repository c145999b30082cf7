/*
 * Wraps a ToggleButton in a frame layout and exposes Runnable click handling and boolean state
 * access.
 */
package com.pelsavik.android.mcmlibs.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

/** A two-state On/Off toggle; setOnClick runs an action after each toggle. */
public class MCMToggleButton extends FrameLayout {

	/** The state a new toggle starts in (0 off, 1 on). */
	public static int defaultState = 0;

	public final ToggleButton button;

	public MCMToggleButton(Context context) {
		// Passes null attributes so that both constructors share one setup path.
		this(context, null);
	}

	public MCMToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		button = new ToggleButton(context);
		// Reads the static defaultState at construction, so changing it later affects only toggles
		// created afterwards, and any nonzero value starts checked.
		button.setChecked(defaultState != 0);
		addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnClick(final Runnable action) {
		// Replaces any earlier listener on the inner button, and the view argument is ignored.
		button.setOnClickListener(v -> action.run());
	}

	public boolean getState() {
		return button.isChecked();
	}

	public void setState(boolean on) {
		button.setChecked(on);
	}

	public View getButton() {
		return button;
	}
}
