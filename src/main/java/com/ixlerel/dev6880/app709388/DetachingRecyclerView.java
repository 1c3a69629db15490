/*
 * A RecyclerView that gives up its adapter each time it is detached from a window, after the
 * normal detach work has run.
 */
package com.ixlerel.dev6880.app709388;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Release the adapter so it doesn't keep this view alive
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views while the adapter is set
        // to null.
        swapAdapter(null, true);
    }

}
