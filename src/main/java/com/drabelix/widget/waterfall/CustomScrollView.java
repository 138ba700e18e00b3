package com.drabelix.widget.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view that tells its listener whether a scroll left it at the top, at the bottom of its
 * content, or in between.
 */
public class CustomScrollView extends ScrollView {
    private OnScrollListener onScrollListener = null;

    public interface OnScrollListener {
        void onTop();

        void onScroll();

        void onBottom();
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener == null) {
            return;
        }
        // ScrollView holds a single child, read here as the content. Bottom is tested first, so
        // content shorter than the view reports onBottom even at t == 0, never onTop.
        if (t + getHeight() >= getChildAt(0).getMeasuredHeight()) {
            onScrollListener.onBottom();
        } else if (t == 0) {
            onScrollListener.onTop();
        } else {
            onScrollListener.onScroll();
        }
    }
}
