/*
 * Stand-in for the ad network the screens show banners from. The ad network is not part of this
 * project: this stand-in loads no ads and leaves the ad container empty.
 */
package com.ixlerel.dev6880.app709388;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Loads the activity's ads into the container: there are none, so it stays empty. */
    public static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** Reloads ads when a screen comes back: there are none to reload. */
    public static void onRestart() {
    }
}
