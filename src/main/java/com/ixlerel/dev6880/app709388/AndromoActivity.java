package com.ixlerel.dev6880.app709388;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base activity of the player screens: onCreate lets the screen set its content view through the
 * no-argument setContentView() hook, then installs the layout's toolbar as the action bar. The
 * other hooks describe the screen; a screen whose parent screen is reachable gets an Up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the toolbar is looked up, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the action bar the theme gives, which may be
            // none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after the toolbar is installed, so the Up button goes on the toolbar's bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the screen's layout; it must hold a Toolbar with id toolbar when the toolbar is enabled. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the Up button is shown. */
    protected abstract boolean isParentReachable();

    /**
     * Called with a palette swatch of the toolbar (-1: none) and its text colour. This base has no
     * toolbar image to take a swatch from, so it never calls it.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** The screens' options menu, built by the screen from the inflater; this base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and addBaseItems are not used here; the answer is the default of the
        // framework for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may be loaded after the screen has shown; the screens load them themselves. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and goes back to the screen below it, rather than starting a
        // parent class.
        finish();
        return true;
    }

    /** Tells whether a screen's parent screens exist in this app. */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names (getParentClassNamesArray) names an
         * Activity class of the app. The navigation style ("material": Up through the toolbar) does
         * not change the answer.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            // Only AndromoActivity screens declare parents.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                try {
                    // A class that exists but is not an Activity does not count.
                    if (Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app.
                }
            }
            return false;
        }
    }
}
