package com.ixlerel.dev6880.app709388;

import android.content.Context;

/**
 * Names of the stations the share and status texts speak of. The app is one station, named by its
 * label.
 */
final class StationNames {

    private StationNames() {
    }

    static int getDefaultIndex(Context context) {
        return 0;
    }

    static String getName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
