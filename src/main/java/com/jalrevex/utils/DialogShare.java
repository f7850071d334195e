/*
 * Shows a bottom sheet of five buttons inflated from dialog_share and sends all their clicks
 * through one handler. Cancel closes the dialog. Each of the other four calls the matching
 * OnShareListener method when a listener is set. onClick reads the listener on every click, so it
 * may be set before or after showDialog. A share click leaves the dialog open until cancel, a tap
 * outside or dissmiss closes it.
 */
package com.jalrevex.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalrevex.R;

/**
 * 底部分享选择框：微信好友、朋友圈、短信、复制链接
 */
public class DialogShare implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private OnShareListener listener;

    public DialogShare(Context context) {
        this.context = context;
    }

    public void showDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        view.findViewById(R.id.dialog_share_wechat).setOnClickListener(this);
        view.findViewById(R.id.dialog_share_friend_cicle).setOnClickListener(this);
        view.findViewById(R.id.dialog_share_message).setOnClickListener(this);
        view.findViewById(R.id.dialog_share_copy).setOnClickListener(this);
        view.findViewById(R.id.dialog_share_cancle).setOnClickListener(this);

        // Each call builds a new Dialog and overwrites the field, so dissmiss and the cancel
        // button only reach the most recently shown one.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // 贴在屏幕底部，宽度铺满
        Window window = dialog.getWindow();
        // A transparent background and zero decor padding let the layout's own background reach
        // the screen edges. Without them the window's default frame and insets would surround the
        // sheet.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void setOnShareListener(OnShareListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until showDialog has created a dialog.
     */
    public void dissmiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel is checked before the listener, so it closes the dialog even when no listener is
        // set.
        if (v.getId() == R.id.dialog_share_cancle) {
            dialog.dismiss();
            return;
        }
        // Without a listener the four share buttons are ignored and the dialog stays up.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.dialog_share_wechat:
                listener.shareWeChat(v);
                break;
            case R.id.dialog_share_friend_cicle:
                listener.shareFriendCicle(v);
                break;
            case R.id.dialog_share_message:
                listener.shareMessage(v);
                break;
            case R.id.dialog_share_copy:
                listener.shareCopy(v);
                break;
        }
    }

    public interface OnShareListener {

        void shareWeChat(View view);

        void shareFriendCicle(View view);

        void shareMessage(View view);

        void shareCopy(View view);
    }
}
