/*
 * One PopupWindow is built in the constructor and reused. showDialog closes any visible popup,
 * detaches the content View from its current parent, then shows it below the anchor; dissMiss
 * closes it.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 商家列表的筛选菜单弹窗，显示在锚点View下方，点外部关闭
 */
public class ChooseShopDialogOne {

    private PopupWindow popupWindow;

    public ChooseShopDialogOne(Context context) {
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key events, so Back closes it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 有背景时点击外部才会关闭
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void showDialog(View content, View anchor) {
        if (popupWindow.isShowing()) {
            // A window that is already showing cannot be shown again, so it is closed before being
            // re-shown at the new anchor.
            popupWindow.dismiss();
        }
        // 同一个菜单View会被反复显示，先从原来的父布局移除
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        popupWindow.setContentView(content);
        popupWindow.showAsDropDown(anchor);
    }

    public void dissMiss() {
        popupWindow.dismiss();
    }
}
