package app.constraint;

/**
 * The motion values of a ConstraintSet that clone copies.
 */
public final class PropertyConfig {
    public int animateRelativeTo = -1;
    public String transitionEasing = null;
    public float pathRotate = Float.NaN;
    public float motionStagger = Float.NaN;
}
