/*
 * Stand-in for the support library's RecyclerView (the version this app needs is not served
 * here): a ViewGroup that shows one view per adapter position, measured and laid out by its
 * LayoutManager, and that tells the LayoutManager when it is attached to and detached from a
 * window. No recycling, no scrolling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private LayoutManager layout;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        // Null fails here and a manager held by another RecyclerView is taken over; the library
        // accepts null and refuses the latter.
        layout.view = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    /** Creates and binds a view for every position of the adapter, in place of the views shown. */
    public void setAdapter(Adapter<?> adapter) {
        removeAllViews();
        // A null adapter fails here; the library accepts null.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            addView(adapter.createAndBind(this, position).itemView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        int height = layout == null ? 0 : layout.measureChildren(this, width);
        setMeasuredDimension(width, resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (layout != null) {
            layout.layoutChildren(this);
        }
    }

    public abstract static class LayoutManager {
        RecyclerView view;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }

        /** Measures the children for the given width; returns the height they take. */
        abstract int measureChildren(RecyclerView view, int width);

        abstract void layoutChildren(RecyclerView view);
    }

    public static final class Recycler {
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        final VH createAndBind(ViewGroup parent, int position) {
            VH holder = onCreateViewHolder(parent, 0);
            onBindViewHolder(holder, position);
            return holder;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
