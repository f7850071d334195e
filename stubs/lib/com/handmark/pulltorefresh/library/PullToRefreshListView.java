/*
 * Stand-in for Android-PullToRefresh's PullToRefreshListView: not served by Maven Central.
 * The ListView carries one header (the refresh hint), so item positions start at 1 as in the
 * library. An empty view without a parent is placed in this frame.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private TextView mHint;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context) {
            @Override
            public void setEmptyView(View emptyView) {
                if (emptyView.getParent() == null) {
                    PullToRefreshListView.this.addView(emptyView, new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                super.setEmptyView(emptyView);
            }
        };
        FrameLayout header = new FrameLayout(context);
        mHint = new TextView(context);
        mHint.setGravity(Gravity.CENTER);
        mHint.setPadding(0, 20, 0, 20);
        mHint.setText("正在刷新...");
        mHint.setVisibility(View.GONE);
        header.addView(mHint);
        listView.addHeaderView(header, null, false);
        return listView;
    }

    @Override
    protected void showRefreshing(boolean pullDown, boolean show) {
        // Only a pull-down refresh shows anything here, as a plain text line in the list header.
        // The library also shows a loading layout at the end of the list for a pull-up refresh.
        mHint.setVisibility(show && pullDown ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
