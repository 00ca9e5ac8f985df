/*
 * Grid layout manager that, once attached, may swap the requested column count for a larger one
 * whose column width comes closest to a target width from ScreenUtils. The requested count stays
 * in spanCount, while the count in use is set through super.setSpanCount. When the RecyclerView
 * has no width yet, a one-shot global layout listener repeats the calculation after layout.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the count last passed to setSpanCount and is the starting point for every
     * recalculation.
     */
    protected int spanCount;

    /**
     * A weak reference, so a detached RecyclerView is not kept alive; when it is empty,
     * computeSpanCount returns the default.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The result bypasses setSpanCount, so a later attach starts again from the requested
        // count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    protected final int computeSpanCount(final int defaultSpanCount) {
        final RecyclerView view = recyclerView.get();
        if (view == null)
            return defaultSpanCount;

        // With no width yet, the default is returned for now and the listener applies the real
        // count after layout.
        if (view.getWidth() == 0) {
            //view hasn't settled yet, wait for it.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.SpanCountUpdater(view));
        } else {

            final Context context = view.getContext();

            if (ScreenUtils.shouldAdjustSpanCount(context)) {
                final int screenWidth = view.getWidth();
                // Example: a target of 1200 with a default of 3 gives 400. A width of 1000 tries 3
                // (333, diff 67) and then 4 (250, diff 150), which is worse, so 3 wins. A width of
                // 1600 tries 3 (diff 133), then 4 (400, diff 0), then 5 (diff 80), which is worse,
                // so 4 wins.
                final int maxSpanWidth = ScreenUtils.getTargetWidth(context) / defaultSpanCount;

                // find the actual span count that is closest to the desired width
                int bestSpanCount = defaultSpanCount;
                int bestDiff = Integer.MAX_VALUE;
                int lastDiff = Integer.MAX_VALUE;
                // At most nine counts are tried, from the default up to default+8, and the result
                // is never below the default.
                final int limit = 9;
                for (int i = 0; i < limit; ++i) {
                    final int spanCount = defaultSpanCount + i;
                    final int tentativeWidth = screenWidth / spanCount;
                    final int diff = Math.abs(tentativeWidth - maxSpanWidth);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestSpanCount = spanCount;
                    } else if (diff > lastDiff) {
                        break;
                    }
                    lastDiff = diff;
                }

                return bestSpanCount;
            } else {
                view.getWidth();
            }

        }
        return defaultSpanCount;
    }

    /**
     * Removes itself on its first callback, so it runs once per registration; if the width is
     * still zero, computeSpanCount registers a new one.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            // removeGlobalOnLayoutListener is the name this method has before API level 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
