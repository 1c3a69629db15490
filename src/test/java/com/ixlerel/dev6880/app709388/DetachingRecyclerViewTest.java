/*
 * Verifies that a DetachingRecyclerView lets go of its adapter once it leaves the window. The view
 * gets a linear layout manager and a three-item adapter of blank views. It is then attached to the
 * activity's root and removed again, after which getAdapter must return null.
 */
package com.ixlerel.dev6880.app709388;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        // A layout manager is set so the list can lay out rows while it is attached.
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract,
                // and binding does nothing because only the adapter's presence is checked.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Adding the view to the root attaches it to the activity's window, and this attach has to
        // come first for the removal below to detach it.
        root.addView(view);
        assertNotNull(view.getAdapter());
        // Removing the view from an attached parent detaches it from the window.
        root.removeView(view);
        assertNull(view.getAdapter());
    }
}
