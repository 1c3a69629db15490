package com.ixlerel.dev6880.app709388;

import android.content.Context;
import android.content.res.TypedArray;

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
}
