/*
 * Resolves, once from a context's theme, what is needed to tint raised surfaces: whether the
 * elevation overlay is enabled, the overlay colour, the surface colour and the display density,
 * all held as final fields.
 */
package app.theme;

import android.content.Context;
import android.util.TypedValue;

import com.mcmiller.sitesurvey.R;

import com.google.android.material.resources.MaterialAttributes;

import app.color.ColorAttrs;

public final class ElevationOverlayStyle {
    public final float displayDensity;
    public final boolean overlayEnabled;
    public final int overlayColor;
    public final int surfaceColor;

    public ElevationOverlayStyle(Context context) {
        TypedValue typedValue = MaterialAttributes.resolve(context, R.attr.elevationOverlayEnabled);
        // The overlay is enabled only when the attribute resolves to a boolean with nonzero data;
        // a missing attribute or a non-boolean type gives false.
        this.overlayEnabled = typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN && typedValue.data != 0;
        this.overlayColor = ColorAttrs.resolveColor(context, R.attr.elevationOverlayColor);
        this.surfaceColor = ColorAttrs.resolveColor(context, R.attr.colorSurface);
        // The display-metrics density scale factor of the context's resources.
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }
}
