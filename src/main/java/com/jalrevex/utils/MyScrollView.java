package com.jalrevex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 可以监听滚动的ScrollView
 */
public class MyScrollView extends ScrollView {

    // 滚动状态：0 停止，1 手指拖动
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;

    private OnScrollListener onScrollListener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
        onScrollListener.onScrollChanged(l, t, oldl, oldt);
        // 滑到底部
        if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getMeasuredHeight()) {
            onScrollListener.onBottomArrived();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onScrollListener != null) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                onScrollListener.onScrollStateChanged(this, SCROLL_STATE_TOUCH_SCROLL);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                onScrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
            }
        }
        return super.onTouchEvent(ev);
    }

    public interface OnScrollListener {

        void onScrollStateChanged(MyScrollView view, int scrollState);

        void onBottomArrived();

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
