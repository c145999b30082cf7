/*
 * Pairs a bottom sheet behavior with a hideable flag in two public, mutable fields.
 */
package app.flags;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetState {
    public BottomSheetBehavior behavior;
    public boolean hideable;

    public BottomSheetState(final BottomSheetBehavior behavior, final boolean hideable) {
        this.behavior = behavior;
        this.hideable = hideable;
    }
}
