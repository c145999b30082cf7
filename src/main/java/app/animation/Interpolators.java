package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Single shared instances, created once at class load and reused by every animation that refers to
 * them.
 */
public abstract class Interpolators
{
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

    public static final o0.b_2 fastOutSlowInInterpolator = new o0.b_2();

    public static final o0.a_2 linearOutSlowInInterpolator = new o0.a_2();

    public static final o0.c_2 fastOutLinearInInterpolator = new o0.c_2();

    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
