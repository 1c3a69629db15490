package com.ixlerel.dev6880.app709388;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Values the screens and the grid read from the current theme.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    static boolean isGridLayout(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.grid_layout});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    static int getGridWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.grid_width});
        try {
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id an attribute of the context's theme points at (e.g. a style), or 0. */
    static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with a style on top of its own theme. */
    static Context getThemeContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour an attribute of the context's theme gives, or 0 when the theme has none. */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The controls' colour: the theme's colorPrimary, which shows on the light controls bar. */
    static int getDefaultColor(Context context) {
        return getColor(context, R.attr.colorPrimary);
    }

    /** The colour of inactive controls: the primary colour at the theme's disabled alpha. */
    static int getSecondaryColor(Context context, int primaryColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(a.getFloat(0, 0.5f) * Color.alpha(primaryColor));
            return (primaryColor & 0x00ffffff) | (alpha << 24);
        } finally {
            a.recycle();
        }
    }
}
