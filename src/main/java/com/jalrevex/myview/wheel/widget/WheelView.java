/*
 * Draws a vertical picker from a WheelViewAdapter, holding the selected index in currentItem and
 * the partial drag in scrollingOffset. Drags call doScroll directly; flings and snaps run the
 * Scroller, whose steps computeScroll passes to doScroll. doScroll turns whole-item moves into
 * setCurrentItem calls, which notify listeners, and after a lift or an animation justify snaps the
 * leftover offset. buildItems lays the rows out in a detached LinearLayout, which onDraw shifts
 * and paints.
 */
package com.jalrevex.myview.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalrevex.myview.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：显示visibleItems个条目，中间为当前项，可拖动、快速滑动，松手后对齐到最近的一项
 */
public class WheelView extends View {

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    /**
     * itemHeight is taken from the first built row; while it is 0, doScroll and justify do
     * nothing.
     */
    private int itemHeight = 0;
    // 拖动偏移，正数表示内容向下移
    private int scrollingOffset = 0;

    // 当前显示的条目（不挂到窗口上，只用来画）
    private LinearLayout itemsLayout;
    /**
     * Adapter index of itemsLayout's first row; it may be negative.
     */
    private int firstItem;
    private boolean itemsDirty = true;

    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * The Scroller Y already applied; it is reset to 0 before each fling or snap, both of which
     * start at 0.
     */
    private int lastScrollY;
    private Paint linePaint;

    private List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        linePaint = new Paint();
        linePaint.setColor(0xffdddddd);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous minus the current Y, so negating it makes a downward
                // drag positive, like scrollingOffset.
                doScroll(Math.round(-distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                // The fling is unbounded here; doScroll enforces the ends and stops the fling
                // there.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                invalidate();
                return true;
            }
        });
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        viewAdapter = adapter;
        // currentItem is kept; indices outside the new adapter's range become empty rows in
        // buildItems.
        scrollingOffset = 0;
        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设置当前项，下标变化时通知监听者
     */
    public void setCurrentItem(int index) {
        // Out-of-range indices are ignored; the offset clears even if the index is unchanged.
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
            return;
        }
        scrollingOffset = 0;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            itemsDirty = true;
            // Listeners run after currentItem changes, so they see the new index.
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    // 按拖动距离移动，跨过整项时切换当前项
    private void doScroll(int delta) {
        if (viewAdapter == null || itemHeight == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        int offset = scrollingOffset + delta;
        // Division truncates toward zero, keeping offset's sign: itemHeight 40, currentItem 5, old
        // offset 10 and delta 50 give offset 60, step 1, pos 4 and a leftover of 20; an offset of
        // -60 gives pos 6 and -20.
        int step = offset / itemHeight;
        int pos = currentItem - step;
        if (pos < 0) {
            pos = 0;
        } else if (pos >= count) {
            pos = count - 1;
        }
        // step is recomputed after clamping so that only the items actually moved come off the
        // offset; any excess at an end is capped below.
        step = currentItem - pos;
        offset -= step * itemHeight;
        // 两端最多拉出半项
        if ((pos == 0 && offset > itemHeight / 2) || (pos == count - 1 && offset < -itemHeight / 2)) {
            offset = offset > 0 ? itemHeight / 2 : -itemHeight / 2;
            scroller.forceFinished(true);
        }
        // setCurrentItem zeroes scrollingOffset, so the offset is stored after this call.
        setCurrentItem(pos);
        scrollingOffset = offset;
        invalidate();
    }

    // 对齐到最近的一项
    private void justify() {
        if (scrollingOffset == 0 || itemHeight == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        int target = 0;
        // Past half an item toward an existing neighbour the target is a full item, else 0. For
        // example, itemHeight 40 and offset 25 give target 40, a 15-pixel scroll that doScroll
        // ends as currentItem - 1 with offset 0; on the first item it returns to 0 instead.
        if (scrollingOffset > itemHeight / 2 && currentItem > 0) {
            target = itemHeight;
        } else if (scrollingOffset < -itemHeight / 2 && currentItem < count - 1) {
            target = -itemHeight;
        }
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, target - scrollingOffset, 300);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops a running fling or snap so the finger takes over.
            scroller.forceFinished(true);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // If this lift started a fling the Scroller is busy, and computeScroll snaps when the
        // fling ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true once more on the finishing frame, when justify runs;
        // earlier frames pass their Y change to doScroll and ask for another frame.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (scroller.isFinished()) {
                justify();
            } else {
                invalidate();
            }
        }
    }

    // 重新生成当前项上下的条目并测量
    private void buildItems(int widthSpec) {
        itemsLayout.removeAllViews();
        // One row is added beyond each visible edge so that partly scrolled rows exist: 5 visible
        // items give half 3 and seven rows, current - 3 to current + 3.
        int half = visibleItems / 2 + 1;
        firstItem = currentItem - half;
        int count = viewAdapter.getItemsCount();
        for (int i = firstItem; i <= currentItem + half; i++) {
            // Empty rows stand in past either end so the selected row stays at position half;
            // views are created afresh on each rebuild.
            View item = (i >= 0 && i < count)
                    ? viewAdapter.getItem(i, null, itemsLayout)
                    : viewAdapter.getEmptyItem(null, itemsLayout);
            itemsLayout.addView(item);
        }
        // Rows take their natural height and are laid out by hand because the layout is never
        // attached; all rows are treated as tall as the first.
        itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
        itemHeight = itemsLayout.getChildCount() > 0 ? itemsLayout.getChildAt(0).getMeasuredHeight() : 0;
        itemsDirty = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (viewAdapter == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int padH = getPaddingLeft() + getPaddingRight();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - padH);
        buildItems(widthMode == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                : MeasureSpec.makeMeasureSpec(widthSize, widthMode));
        int width = itemsLayout.getMeasuredWidth() + padH;
        // With itemHeight 40, five items and no padding this is 200 before resolveSize.
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewAdapter == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Rows measured at a different width are rebuilt at the drawn width.
        if (itemsDirty || itemsLayout.getWidth() != width) {
            buildItems(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }
        int center = getHeight() / 2;
        // Centres the selected row: height 200, itemHeight 40 and half 3 give top 100 - 20 - 120 =
        // -40, so that row spans 80 to 120 before the offset.
        int top = center - itemHeight / 2 - (currentItem - firstItem) * itemHeight + scrollingOffset;
        canvas.save();
        canvas.clipRect(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        itemsLayout.draw(canvas);
        canvas.restore();
        // 中间选中项上下的分隔线
        canvas.drawLine(0, center - itemHeight / 2, getWidth(), center - itemHeight / 2, linePaint);
        canvas.drawLine(0, center + itemHeight / 2, getWidth(), center + itemHeight / 2, linePaint);
    }
}
