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

/**
 * 通用提示对话框：构造时即显示，按钮是否关闭对话框由监听者决定
 */
public class MyDialog {

    private Context context;
    private String content, title, sureText;
    private OnClickListener click;
    private Button sure, cancle;
    private AlertDialog dialog;

    public MyDialog(String title, String content, Context context, String sureText) {
        this.sureText = sureText;
        this.content = content;
        this.title = title;
        this.context = context;

        showDialog();
    }

    private void showDialog() {
        dialog = new AlertDialog.Builder(context).create();
        // 不可取消，只能通过按钮关闭
        dialog.setCancelable(false);
        // 先show再设置内容布局
        dialog.show();
        View clickView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_input, null);
        Window window = dialog.getWindow();
        window.setContentView(clickView);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//解决dialog不能弹出输入法问题加的

        TextView tvTitle = (TextView) clickView.findViewById(R.id.dialog_tv_title);
        tvTitle.setText(title);
        TextView tvContent = (TextView) clickView.findViewById(R.id.dialog_tv_content);
        tvContent.setText(content);
        sure = (Button) clickView.findViewById(R.id.dialog_btn_sure);
        sure.setText(sureText);
        cancle = (Button) clickView.findViewById(R.id.dialog_btn_cancle);
    }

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

        void onClickSure(Button sure, Dialog dialog);

        void onClickCancle(Button cancle, Dialog dialog);
    }
}
