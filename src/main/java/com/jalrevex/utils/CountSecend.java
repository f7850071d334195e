/*
 * Starts a 60-second countdown with 1-second ticks that disables the given view and shows the
 * remaining seconds, then restores the original text and re-enables it.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码按钮的倒计时：60 秒内不可点击并显示剩余秒数，结束后恢复原文字。
 */
public class CountSecend {

    public static void showCount(final TextView button, Context context) {
        // Captured before the first tick overwrites the text.
        final CharSequence text = button.getText();
        button.setEnabled(false);
        new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors, so 59400 ms shows 59.
                button.setText(millisUntilFinished / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                button.setText(text);
                button.setEnabled(true);
            }
        }.start();
    }
}
