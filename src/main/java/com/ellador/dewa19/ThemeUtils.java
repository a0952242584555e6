/*
 * Resolves theme attributes to colors or resource ids, and reads a theme's primary and secondary
 * text colors through one TypedArray. A call to getThemeAttributes must be followed by exactly one
 * call to getTitleColor or getInactiveColor, because each of them recycles the array, and it
 * cannot be read after that.
 */
package com.ellador.dewa19;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and themes from the context's theme.
 */
public final class ThemeUtils {
    /**
     * Read by getThemeAttributes, in ascending id order as obtainStyledAttributes needs.
     */
    private static final int[] TOOLBAR_THEME_ATTRS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /**
     * The color the theme attribute names; 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // Because 0 is also transparent black, callers cannot tell an unset attribute from a
            // transparent one.
            return 0;
        }
        // An attribute that points at a color resource loads that color, which for a state list is
        // its default; a literal color leaves resourceId at 0 and its ARGB value in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * The resource (for example a theme) the theme attribute refers to; 0 when it is not set.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The text colors of the given theme, for getTitleColor and getInactiveColor, which recycle it.
     */
    public static TypedArray getThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, TOOLBAR_THEME_ATTRS);
    }

    /**
     * The theme's android:textColorPrimary, white when it has none.
     */
    public static int getTitleColor(TypedArray themeAttributes) {
        int color = themeAttributes.getColor(0, Color.WHITE);
        // The array is recycled here and must not be used afterwards.
        themeAttributes.recycle();
        return color;
    }

    /**
     * The theme's android:textColorSecondary; without one, activeColor at half its alpha.
     */
    public static int getInactiveColor(TypedArray themeAttributes, int activeColor) {
        // Index 1 is textColorSecondary, following the attribute order. The fallback keeps the RGB
        // bits and halves the alpha, so 0xFFFFFFFF becomes 0x7FFFFFFF.
        int color = themeAttributes.hasValue(1)
                ? themeAttributes.getColor(1, activeColor)
                : (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
        themeAttributes.recycle();
        return color;
    }
}
