/*
 * A grid layout manager that may raise the column count above the requested one so that cells come
 * close to the grid width from ThemeAttributes divided by that requested count. The count is
 * computed when the manager is attached to a RecyclerView. If the view has no width yet, a
 * one-time global layout listener recomputes it after layout.
 */
package com.ixlerel.dev6880.app709388;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager  extends GridLayoutManager {
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep the view alive. It is cleared on detach,
     * after which computeSpanCount just returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // The requested count stays the minimum for every computation, on attach and after layout.
        this.spanCount = spanCount;
    }

    /**
     * Example: a grid width of 600 and iconsPerRow 3 give a desired size of 200. For a container
     * width of 1080, 3, 4 and 5 columns give differences of 160, 70 and 16. Six columns give 20,
     * which is larger than the previous 16, so the loop stops and returns 5. iconsPerRow must be
     * positive, because it is used as a divisor.
     */
    protected final int computeSpanCount(int iconsPerRow) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        // if recyclerView is null
        if (recyclerView == null) {
            return iconsPerRow;
        }

        // if recyclerView's width equals 0, listen for layouting
        if (recyclerView.getWidth() == 0) {
            // Each call made while the width is still 0 adds another listener, and each listener
            // removes only itself.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return iconsPerRow;
        }

        Context context = recyclerView.getContext();

        // if recyclerView's width is known compute span count
        if (ThemeAttributes.isGridLayout(context)) {
            int containerWidth = recyclerView.getWidth();
            int minCol = iconsPerRow;
            int desiredIconSize = ThemeAttributes.getGridWidth(context) / minCol;
            // The bound is exclusive, so at most nine counts, from minCol to minCol + 8, are
            // tried.
            final int maxCol = minCol + 9;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int bestConfColCount = minCol;
            for (int newNumCol = minCol; newNumCol < maxCol; newNumCol++) {
                int newIconSize = containerWidth / newNumCol;
                int iconSizeDiff = Math.abs(newIconSize - desiredIconSize);
                if (iconSizeDiff < bestDiff) {
                    bestDiff = iconSizeDiff;
                    bestConfColCount = newNumCol;
                }
                else if (iconSizeDiff > previousDiff) {
                    // the difference grows again, so the best count was already found
                    break;
                }
                previousDiff = iconSizeDiff;
            }
            return bestConfColCount;
        }
        else {
            // A theme without a grid layout keeps the requested count unchanged.
            return iconsPerRow;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once. removeOnGlobalLayoutListener
            // exists only from API 16 (JELLY_BEAN), so older versions use the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
