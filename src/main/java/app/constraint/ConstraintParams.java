package app.constraint;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * ConstraintLayout's layout params under the name ConstraintSet uses.
 */
public class ConstraintParams extends ConstraintLayout.LayoutParams {
    public ConstraintParams(int width, int height) {
        super(width, height);
    }
}
