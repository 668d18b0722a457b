package com.mivorio.dev640835.app641925;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The app's name and color as the screens show them.
 */
public final class AppIdentity {
    private AppIdentity() {
    }

    /**
     * Returns the app label, colored with the given color unless it is -1.
     */
    public static CharSequence getLabel(final Context context, final int color) {
        final SpannableString label =
                new SpannableString(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        if (color != -1) {
            label.setSpan(new ForegroundColorSpan(color), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return label;
    }

    /**
     * Returns the theme's accent color.
     */
    public static int getAccentColor(final Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorAccent);
    }
}
