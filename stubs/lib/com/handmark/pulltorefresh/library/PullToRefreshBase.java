/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library): not served by Maven
 * Central. A frame around the refreshable view: dragging down at the top (or up at the end, in
 * Mode.BOTH) by three touch slops calls the refresh listener once, until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    /**
     * Only two modes exist here. The library's Mode also has DISABLED, PULL_FROM_END and
     * MANUAL_REFRESH_ONLY, and a caller of this stub can't set any of them.
     */
    public enum Mode {
        PULL_FROM_START, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mListener;
    private OnRefreshListener2<T> mListener2;
    private boolean mRefreshing;
    private boolean mPulled;
    private float mDownY;
    private final int mPullDistance;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 刷新开始/结束时显示或隐藏提示 */
    protected abstract void showRefreshing(boolean pullDown, boolean show);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * In the library, setting either listener kind clears the other one. This stub keeps both, so
     * when both are set, refresh() calls each of them.
     */
    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener2 = listener;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        showRefreshing(true, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mPulled && !mRefreshing) {
                    if (dy > mPullDistance && !canScroll(-1)) {
                        refresh(true);
                    } else if (mMode == Mode.BOTH && dy < -mPullDistance
                            && !canScroll(1)) {
                        refresh(false);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // 空视图不接收触摸时也要收到后续的 MOVE
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    // 列表被空视图替换 (GONE) 时两头都可以拉
    private boolean canScroll(int direction) {
        return mRefreshableView.getVisibility() == VISIBLE && mRefreshableView.canScrollVertically(direction);
    }

    private void refresh(boolean pullDown) {
        mPulled = true;
        mRefreshing = true;
        showRefreshing(pullDown, true);
        if (mListener != null) {
            mListener.onRefresh(this);
        }
        if (mListener2 != null) {
            if (pullDown) {
                mListener2.onPullDownToRefresh(this);
            } else {
                mListener2.onPullUpToRefresh(this);
            }
        }
    }
}
