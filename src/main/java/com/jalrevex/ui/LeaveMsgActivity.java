/*
 * Lets the user type a message and hands it back to the caller as RESULT_OK with the extra "msg",
 * then finishes. Tapping the input area focuses the text field and opens the keyboard. The back
 * icon leaves the screen and hides the keyboard. Empty or whitespace-only input is rejected with a
 * toast and the screen stays open. onResume and onPause report the screen to MobclickAgent as a
 * matching pair.
 */
package com.jalrevex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.umeng.analytics.MobclickAgent;

public class LeaveMsgActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout mLayoutInput;
    private TextView mTvTitle;
    private ImageView mImgBack;
    private EditText mEdtMsg;
    private Button mBtnSure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_msg);
        initView();
    }

    private void initView() {
        mLayoutInput = (RelativeLayout) findViewById(R.id.leave_msg_input_layout);
        mLayoutInput.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("商家留言");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mEdtMsg = (EditText) findViewById(R.id.leave_msg_edt_msg);
        mBtnSure = (Button) findViewById(R.id.leave_msg_btn_sure);
        mBtnSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_img_back:
                onBackPressed();
                // The keyboard is hidden through the edit field's window token after onBackPressed
                // has been called.
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(mEdtMsg.getWindowToken(),0);
                break;
            case R.id.leave_msg_input_layout:
                // The field is given focus first, because showSoftInput targets the view that
                // holds input focus.
                mEdtMsg.requestFocus();
                InputMethodManager manager1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager1.showSoftInput(mEdtMsg,0);
                break;
            case R.id.leave_msg_btn_sure:
                // Trimming makes a message made only of spaces count as empty, and the text
                // returned to the caller is the trimmed version.
                String msg = mEdtMsg.getText().toString().trim();
                if (TextUtils.isEmpty(msg)){
                    Toast.makeText(this, "请输入留言内容", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The caller reads the "msg" extra from the result intent.
                setResult(RESULT_OK,new Intent().putExtra("msg",msg));
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below, so each visible period is reported with both a start
        // and an end.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
