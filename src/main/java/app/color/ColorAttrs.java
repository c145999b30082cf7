/*
 * Static pass-throughs: theme colour lookup and alpha blending through MaterialColors, plus the
 * version name and the file path built by helpers elsewhere in the app.
 */
package app.color;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.material.color.MaterialColors;

/**
 * Colour helpers (theme colour lookup and blending), the version name and the file path helper.
 */
public final class ColorAttrs {
    public static int resolveColor(View view, int attr) {
        return MaterialColors.getColor(view, attr);
    }

    public static int resolveColor(Context context, int attr) {
        // This Context overload passes 0 as the default for an unresolved attribute; the View
        // overload above passes no default.
        return MaterialColors.getColor(context, attr, 0);
    }

    /** overlay drawn with the given alpha over background. */
    public static int blendColors(int background, int overlay, float alpha) {
        // MaterialColors.layer draws overlay over background at alpha, so an alpha of 0 leaves
        // background as it is.
        return MaterialColors.layer(background, overlay, alpha);
    }

    public static String getCode(Activity activity) {
        return attrs.VersionInfo.getVersionName(activity);
    }

    public static String buildFilePath(String dir, String name, String ext) {
        return app.util.AppUtils.buildPath(dir, name, ext);
    }
}
