/*
 * Stand-in for the support library's GridLayoutManager (the version this app needs is not served
 * here): lays out a RecyclerView's views in rows of spanCount equal columns.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

/**
 * Places child i in column i % spanCount, one span per item, with rows stacked downward; unlike
 * the support library, which throws for a span count below 1, it checks no value.
 */
public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (view != null) {
            view.requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }

    @Override
    int measureChildren(RecyclerView view, int width) {
        int widthSpec = MeasureSpec.makeMeasureSpec(width / spanCount, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        int rowHeight = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.measure(widthSpec, heightSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % spanCount == spanCount - 1 || i == view.getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        return height;
    }

    @Override
    void layoutChildren(RecyclerView view) {
        int columnWidth = view.getWidth() / spanCount;
        int top = 0;
        int rowHeight = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            int left = (i % spanCount) * columnWidth;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % spanCount == spanCount - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }
}
