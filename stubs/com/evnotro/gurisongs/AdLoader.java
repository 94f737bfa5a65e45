/*
 * Offers static, non-instantiable ad entry points that do nothing.
 */
package com.evnotro.gurisongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: it loads no ad, so the screens'
 * contentAdLayout stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would put an ad into the container; loads nothing. */
    public static void load(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads after the screen comes back; does nothing. */
    public static void resume() {
    }
}
