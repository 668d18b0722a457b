package com.mivorio.dev640835.app641925;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes from a context's theme.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * Returns the color the theme gives the attribute (a color state list gives its default
     * color), or 0 when the theme does not set it.
     */
    public static int resolveColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Returns the resource id the theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Returns the context with the theme applied over its own.
     */
    public static Context themeOf(final Context context, final int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Returns the primary text color of the themed context.
     */
    public static int primaryOf(final Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * Returns the color dimmed by the theme's disabled alpha, the tint of a control that is off.
     */
    public static int tintFor(final Context themed, final int color) {
        final TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            return color;
        }
        return Color.argb(Math.round(Color.alpha(color) * value.getFloat()),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
