/*
 * Stand-in for LRecyclerView (com.github.jdsjlzx, 1.2.x API): served only by JitPack, not by Maven
 * Central. Dragging down at the top by three touch slops calls onRefresh(); scrolling down to the
 * end calls onLoadMore(). Either waits for refreshComplete() before it fires again.
 */
package com.github.jdsjlzx.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;

public class LRecyclerView extends RecyclerView {
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mBusy;
    private float mDownY;
    private final int mPullDistance;

    public LRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /** 刷新或加载更多结束 */
    public void refreshComplete() {
        mBusy = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mBusy && mRefreshListener != null
                && ev.getY() - mDownY > mPullDistance && !canScrollVertically(-1)) {
            // Fires mid-drag. LRecyclerView shows a header and calls onRefresh only when the
            // finger is released.
            mBusy = true;
            mRefreshListener.onRefresh();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy > 0 && !mBusy && mLoadMoreListener != null && !canScrollVertically(1)) {
            mBusy = true;
            mLoadMoreListener.onLoadMore();
        }
    }
}
