package app.constraint;

/**
 * The view (transform) group of a ConstraintSet.
 */
public final class ViewConfig {
    public float rotation = 0.0f;
    public float rotationX = 0.0f;
    public float rotationY = 0.0f;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float transformPivotX = Float.NaN;
    public float transformPivotY = Float.NaN;
    public int transformPivotTarget = -1;
    public float translationX = 0.0f;
    public float translationY = 0.0f;
    public float translationZ = 0.0f;
    public boolean applyElevation = false;
    public float elevation = 0.0f;
}
