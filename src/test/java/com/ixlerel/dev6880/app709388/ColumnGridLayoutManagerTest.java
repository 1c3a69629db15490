/*
 * Checks that the column grid layout manager takes its span count from the list's width. Once the
 * list has been measured and laid out at a fixed 1080 by 400 px, attaching the manager yields 5
 * columns, and detaching and reattaching it yields 5 again. When the manager is attached before
 * any layout, it keeps the requested 3 until a global layout pass is dispatched.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView recyclerView;

    @Before
    public void attachAList() {
        // setup() drives the activity through create, start and resume, so views added to it are
        // attached to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        recyclerView = new RecyclerView(activity);
        // This fixed size matches the exact measure specs in layOut, so the list's width is 1080
        // px in every test.
        root.addView(recyclerView, new FrameLayout.LayoutParams(1080, 400));
    }

    private void layOut() {
        // EXACTLY specs give the list this size whatever its parent wants, so its width is known
        // before a layout manager is attached.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 400);
    }

    @Test
    public void picksTheColumnCountFromTheWidth() {
        // The theme asks for 600dp columns; at mdpi, 1080px with at least 3 columns gives 5.
        layOut();
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(5, layoutManager.getSpanCount());
        // Attached again, it starts from the 3 columns asked for, not from the 5 it picked.
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void waitsForLayoutWhenTheWidthIsUnknown() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // The list has not been laid out yet, so the count stays at the 3 passed to the
        // constructor.
        assertEquals(3, layoutManager.getSpanCount());
        layOut();
        // This is dispatched by hand so that any global layout listener the manager registered
        // runs now, after layOut has fixed the width.
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, layoutManager.getSpanCount());
    }
}
