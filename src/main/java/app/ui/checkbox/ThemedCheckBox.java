/*
 * A checkbox built on a Material theme overlay context that can tint its button from theme colors.
 * The constructor reads an explicit button tint and the material-colors flag from the styled
 * attributes. onAttachedToWindow applies the theme tint only when the flag is set and no tint
 * exists, so an explicit tint wins. The theme tint list is built once from colorControlActivated,
 * colorSurface and colorOnSurface, then reused.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import app.prefs.PrefStore;

import com.mcmiller.sitesurvey.R;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.resources.MaterialResources;

import app.color.ColorAttrs;

public final class ThemedCheckBox extends AppCompatCheckBox {
    /**
     * The order sets each color's index: enabled checked, enabled unchecked, disabled checked,
     * disabled unchecked. getMaterialThemeColorsTintList fills colors in the same order.
     */
    public static final int[][] stateSets = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};

    public ColorStateList materialThemeTintList;
    public boolean useMaterialThemeColors;

    public ThemedCheckBox(Context context, AttributeSet attributeSet) {
        super(MaterialThemeOverlay.wrap(context, attributeSet, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox), attributeSet, R.attr.checkboxStyle);
        Context themedContext = getContext();
        int[] styleable = R.styleable.MaterialCheckBox;
        // Index 0 is an explicit button tint and index 1 is the material-colors flag. The indices
        // must stay in line with R.styleable.MaterialCheckBox.
        TypedArray r = PrefStore.obtainStyledAttributes(themedContext, attributeSet, styleable, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        if (r.hasValue(0)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, r, 0));
        }
        this.useMaterialThemeColors = r.getBoolean(1, false);
        r.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Built on first use and cached. Enabled checked is blendColors of colorSurface with
     * colorControlActivated at 1.0, enabled unchecked uses colorOnSurface at 0.54, and both
     * disabled states use colorOnSurface at 0.38.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialThemeTintList == null) {
            int[][] states = stateSets;
            int[] colors = new int[states.length];
            int resolveColor = ColorAttrs.resolveColor(this, R.attr.colorControlActivated);
            int resolveColor2 = ColorAttrs.resolveColor(this, R.attr.colorSurface);
            int resolveColor3 = ColorAttrs.resolveColor(this, R.attr.colorOnSurface);
            colors[0] = ColorAttrs.blendColors(resolveColor2, resolveColor, 1.0f);
            colors[1] = ColorAttrs.blendColors(resolveColor2, resolveColor3, 0.54f);
            colors[2] = ColorAttrs.blendColors(resolveColor2, resolveColor3, 0.38f);
            colors[3] = ColorAttrs.blendColors(resolveColor2, resolveColor3, 0.38f);
            this.materialThemeTintList = new ColorStateList(states, colors);
        }
        return this.materialThemeTintList;
    }

    /**
     * Passing false clears the button tint entirely, including one read from the attribute in the
     * constructor.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
