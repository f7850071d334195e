/*
 * Supplies a wheel widget with one centred, single-line text row per array element. A TextView
 * handed back as the cached view is reused; otherwise a padded, styled one is built. Row text
 * comes from each element's toString, and both null elements and the empty slot show blank text.
 * The array is read directly on every call, and registering an observer does nothing.
 */
package com.jalrevex.myview.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数组数据的滚轮适配器，每项是一行居中的文字
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private Context context;
    /**
     * The constructor stores this array as passed, so element changes show up the next time a row
     * is drawn.
     */
    private T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        TextView view = getTextView(cachedView);
        view.setText(items[index] == null ? "" : items[index].toString());
        return view;
    }

    @Override
    public View getEmptyItem(View cachedView, ViewGroup parent) {
        TextView view = getTextView(cachedView);
        view.setText("");
        return view;
    }

    /**
     * Any TextView passed back keeps its earlier styling. Any other view, including null, yields a
     * freshly styled one.
     */
    private TextView getTextView(View cachedView) {
        if (cachedView instanceof TextView) {
            return (TextView) cachedView;
        }
        TextView view = new TextView(context);
        // 8 dp converted to pixels; at a density of 2.0 this gives 16 px on every side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        // The single-argument setTextSize takes sp, so this is 16 sp.
        view.setTextSize(16);
        view.setTextColor(0xff333333);
        // setSingleLine 会横向滚动排版，未挂到窗口上的条目画不出居中的文字
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    // 数组不变，没有数据变化要通知
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
