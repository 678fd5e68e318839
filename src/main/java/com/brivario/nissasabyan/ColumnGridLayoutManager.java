/*
 * Adapts the grid's column count to the RecyclerView's width on tablets, aiming for columns about
 * as wide as the screen divided by the current count. The count is recomputed on attach. If the
 * view has no width yet, a one-shot global layout listener recomputes once layout is done. The
 * view is held weakly and cleared on detach, and setSpanCount records each value as the base for
 * the next computation.
 */
package com.brivario.nissasabyan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView =
    new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class GlobalLayoutSpanListener implements
    ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                .removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
            .setSpanCount(computeSpanCount(spanCount));
        }
    }
    /**
     * Tries counts from the current one up to current+8 and keeps the count whose column width is
     * closest to the target, stopping once the gap starts growing. For example, with a screen of
     * 1200, a count of 3 gives a target of 400. A width of 1600 then gives 533 (gap 133), 400 (gap
     * 0) and 320 (gap 80, rising), so the result is 4. A count below the current one is never
     * tried.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        final RecyclerView recycler_view = recyclerView.get();
        if (recycler_view == null) {
            return currentSpanCount;
        }
        else if (recycler_view.getWidth() == 0) {
            // Not laid out yet: recompute once the layout pass is done
            recycler_view.getViewTreeObserver().addOnGlobalLayoutListener(
            new GlobalLayoutSpanListener(recycler_view));
            // Keeps the current count until the listener fires after layout.
            return currentSpanCount;
        }
        final Context context = recycler_view.getContext();
        if (DeviceUtils.isTablet(context)) {
            final int width = recycler_view.getWidth();
            final int screen_width = DeviceUtils.getScreenWidth(context);
            final int target_width = screen_width / currentSpanCount;
            final int max_span_count = currentSpanCount + 9;
            int min_diff = Integer.MAX_VALUE;
            int previous_diff = Integer.MAX_VALUE;
            int best_span = currentSpanCount;
            for (int span_count = currentSpanCount; span_count < max_span_count;
            ++span_count) {
                int column_width = width / span_count;
                int new_diff = Math.abs(column_width - target_width);
                if (new_diff < min_diff) {
                    min_diff = new_diff;
                    best_span = span_count;
                } else if (new_diff > previous_diff) {
                    break;
                }
                previous_diff = new_diff;
            }
            return best_span;
        }
        return currentSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view is stored before computeSpanCount runs, because the computation reads it from
        // this reference.
        recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
    RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field is updated on every change, including the change made by the layout listener,
        // so later recomputations start from it.
        this.spanCount = spanCount;
    }
}
