/*
 * A ScrollView that passes every scroll position change to one optional listener after the
 * platform has handled it. A new listener replaces the old one, and null stops the forwarding.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可以监听滚动的ScrollView
 */
public class MyScrollView extends ScrollView {

    private OnScrollListener onScrollListener;

    /**
     * Only the (Context, AttributeSet) constructor is declared, the one layout inflation calls.
     */
    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first so the view's state is updated before the listener sees the new offsets
        // l, t and the previous oldl, oldt.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollListener {

        void onScrollStateChanged(MyScrollView view, int scrollState);

        void onBottomArrived();

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
