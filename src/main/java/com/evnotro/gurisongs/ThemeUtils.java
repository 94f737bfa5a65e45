/*
 * Resolves colours and resource ids from Android theme attributes for the player controls.
 * getTheme builds a separate theme, the context's theme with an overlay style forced on top, and
 * wraps it in ThemeColors. getPrimaryColor and getSecondaryColor then read that theme through the
 * private getColor. getAttrColor and getAttrResourceId read the context's own theme directly, and
 * every look-up asks for one attribute and recycles its TypedArray after taking index 0.
 */
package com.evnotro.gurisongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Theme look-ups for the player controls' colours. */
public final class ThemeUtils {

    /** The app's theme with a theme overlay (such as the toolbar theme) applied on top. */
    public static final class ThemeColors {
        final Resources.Theme theme;

        ThemeColors(Resources.Theme theme) {
            this.theme = theme;
        }
    }

    private ThemeUtils() {
    }

    /** @return the resource id that the theme attribute points to, 0 if none */
    public static int getAttrResourceId(Context context, int attr) {
        // The array holds one attribute, so index 0 is it; the value must be read before recycle
        // hands the array back for reuse.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    public static ThemeColors getTheme(Context context, int themeRes) {
        // A new theme is filled from the context's, so the overlay applied next never changes the
        // context's own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the overlay's values replace attributes the base theme already sets.
        theme.applyStyle(themeRes, true);
        return new ThemeColors(theme);
    }

    /** @return the theme's primary text colour, the colour of the toolbar's title and icons */
    public static int getPrimaryColor(ThemeColors colors) {
        return getColor(colors.theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** @return base dimmed as the theme dims its secondary text; used for controls that are off */
    public static int getSecondaryColor(ThemeColors colors, int base) {
        int secondary = getColor(colors.theme, android.R.attr.textColorSecondary, base);
        // Keeps the alpha of the theme's secondary colour and the RGB of base: secondary
        // 0x8AFFFFFF with base 0xFF2196F3 gives 0x8A2196F3. If the theme has no secondary colour,
        // the fallback is base, which comes back unchanged.
        return (secondary & 0xFF000000) | (base & 0x00FFFFFF);
    }

    /** @return the colour that the context's theme gives the attribute, 0 if none */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
