/*
 * Supplies fallback values for the screens: the theme's primary colour, read through ThemeUtils,
 * and the app's label as the package manager loads it.
 */
package com.evnotro.gurisongs;

import android.content.Context;

/** App-wide values the screens fall back on. */
public final class AppMeta {

    /**
     * Only static helpers, so no instances are made.
     */
    private AppMeta() {
    }

    /** @return the app theme's primary colour */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** @return the app's name, which the screens share when a track has nothing to show; the colour does not change it */
    public static String getDefaultTitle(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
