package com.cyrevik.kholafa2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours out of themes. A swatch is the app's theme with a theme overlay, such as the
 * toolbar's, applied on top.
 */
public class ThemeUtils {

    /** The resource id a theme attribute points at; 0 when it points at none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getSwatch(Context context, int themeResId) {
        Resources.Theme swatch = context.getResources().newTheme();
        swatch.setTo(context.getTheme());
        swatch.applyStyle(themeResId, true);
        return swatch;
    }

    /** The swatch's primary text colour. */
    public static int getTextColor(Resources.Theme swatch) {
        TypedArray attributes = swatch.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        return color;
    }

    /** The colour of an inactive icon: the given colour, faded as the swatch fades what is disabled. */
    public static int getIconColor(Resources.Theme swatch, int color) {
        TypedArray attributes = swatch.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = attributes.getFloat(0, 0.5f);
        attributes.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour a theme attribute gives. */
    public static int getColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        return color;
    }
}
