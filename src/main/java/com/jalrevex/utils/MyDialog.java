/*
 * Passes its four arguments unchanged to UpdateDialog and re-exposes UpdateDialog's click
 * interface under this class's name. It adds no behaviour of its own.
 */
package com.jalrevex.utils;

import android.content.Context;

/**
 * 通用提示对话框：与 UpdateDialog 相同（构造时即显示，按钮是否关闭对话框由监听者决定）
 */
public class MyDialog extends UpdateDialog {

    public MyDialog(String title, String content, Context context, String sureText) {
        super(title, content, context, sureText);
    }

    public interface OnClickListener extends UpdateDialog.OnClickListener {
    }
}
