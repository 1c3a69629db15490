/*
 * Launches one activity through Robolectric with a launcher intent, waits until its track list
 * shows rows, then prints the screen's text and control states and renders the window into a PNG.
 * The text and state helpers turn views into short strings for that printout, and report a missing
 * view instead of failing.
 */
package com.ixlerel.dev6880.app709388;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the station stand-in, the launcher activity named by -Dactivity (default the
 * first player screen) as Android launches it, then prints what the screen shows and saves
 * target/screenshot-<name>.png. Run it with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dactivity=<ActivityClassName>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        String name = System.getProperty("activity", "Audioplayer_1590203610_d16b4d85dc");
        // Example: the default name gives the class
        // "com.ixlerel.dev6880.app709388.Audioplayer_1590203610_d16b4d85dc".
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(device.app, getClass().getPackage().getName() + "." + name);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, as a real launch would.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // A list that needs expanding arrives through its playlist manager.
        RecyclerView list = activity.findViewById(R.id.recycler);
        device.runUntil(() -> list.getChildCount() > 0);

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + " | " + text(row, R.id.row_cache_state));
        }
        System.out.println("Controls: " + text(activity, R.id.track_title) + " " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + ", seek bar " + state(activity, R.id.seekbar));
        // Prints lines such as "play: shown, enabled", using each id's resource entry name as its
        // label.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + state(activity, id));
        }

        View decor = activity.getWindow().getDecorView();
        // The config's w360dp-h640dp at xhdpi, a density of 2.0, makes a 720 by 1280 pixel screen;
        // the bitmap takes the decor view's own size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = "target/screenshot-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Takes either an Activity or a View as the search root; a missing view or one that is not a
     * TextView gives an empty string.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }

    /**
     * INVISIBLE and GONE both print as "hidden"; the enabled flag is added only when the view
     * exists.
     */
    private static String state(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? "absent" : (view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + (view.isEnabled() ? ", enabled" : ", disabled");
    }
}
