/*
 * Builds and shows a non-cancelable confirmation dialog as soon as it is constructed, filling a
 * custom layout with a title, message and confirm-button label. The buttons do nothing until
 * setOnclickListener is called, which forwards each tap, with the button and the dialog, to the
 * caller's OnClickListener. The dialog is never dismissed here, so the listener has to do it.
 */
package com.jalrevex.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevex.R;

public class UpdateDialog {

    private Context context;
    private String content, title, sureText;
    private OnClickListener click;
    private Button sure, cancle;
    private AlertDialog dialog;


    public UpdateDialog(String title, String content, Context context, String sureText) {
        this.sureText = sureText;
        this.content = content;
        this.title = title;
        this.context = context;

        // Runs in the constructor, so the buttons exist before setOnclickListener can be called on
        // the new object.
        showDialog();
    }


    private void showDialog() {
        dialog = new AlertDialog.Builder(context).create();
        // Back presses and outside taps cannot close it, so only the listener's handling ends it.
        dialog.setCancelable(false);
        // show() comes before setContentView on the window, so the custom layout replaces the
        // AlertDialog's default content once the window exists.
        dialog.show();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_input, null);
        Window window = dialog.getWindow();
        window.setContentView(dialogView);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//解决dialog不能弹出输入法问题加的

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_tv_title);
        tvTitle.setText(title);
        TextView tvContent = (TextView) dialogView.findViewById(R.id.dialog_tv_content);
        tvContent.setText(content);
        sure = (Button) dialogView.findViewById(R.id.dialog_btn_sure);
        sure.setText(sureText);
        // The cancel button keeps its label from the layout.
        cancle = (Button) dialogView.findViewById(R.id.dialog_btn_cancle);
    }


    /**
     * Calling again replaces the listener for both buttons.
     */
    public void setOnclickListener(OnClickListener onClickListener) {
        this.click = onClickListener;

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click.onClickSure(sure, dialog);
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click.onClickCancle(cancle, dialog);
            }
        });
    }


    public interface OnClickListener {

        public void onClickSure(Button sureButton, Dialog dialog);

        public void onClickCancle(Button cancelButton, Dialog dialog);
    }
}
