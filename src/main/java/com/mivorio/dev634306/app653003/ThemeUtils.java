package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours for the player controls, taken from the theme. */
public class ThemeUtils {

    /** The resource a theme attribute points at, or 0. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a style (e.g. the toolbar's theme). */
    public static int getTextColor(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    public static int toActiveColor(int color) {
        return color | 0xFF000000;
    }

    /** The active colour at half the theme colour's opacity. */
    public static int toInactiveColor(int themeColor, int activeColor) {
        return (activeColor & 0x00FFFFFF) | ((Color.alpha(themeColor) / 2) << 24);
    }

    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
