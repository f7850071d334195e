/*
 * Edits the nickname passed in by the caller and hands the result back. initView fills the field
 * from the intent extra nicknameToNext. The confirm text in the title bar returns the trimmed name
 * under the extra nickname with RESULT_OK. The back arrow leaves without setting a result, and the
 * delete icon empties the field.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.umeng.analytics.MobclickAgent;

public class ChangeNickNameActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEdtNickName;
    private ImageView mImgDelete;
    private TextView mTvTitle;
    private TextView mRightComplete;
    private ImageView mImgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nick_name);
        initView();
    }

    private void initView() {
        // If the caller supplied no extra, this is null and the field starts empty.
        String nickName = getIntent().getStringExtra("nicknameToNext");
        mTvTitle = ((TextView) findViewById(R.id.bar_title));
        mTvTitle.setText("修改昵称");
        mImgBack = ((ImageView) findViewById(R.id.bar_img_back));
        mImgBack.setOnClickListener(this);
        mRightComplete = ((TextView) findViewById(R.id.bar_right));
        mRightComplete.setText("确认");
        // getColor(int) on Resources reads the color with no theme, using the title bar's
        // background color for the confirm text.
        mRightComplete.setTextColor(getResources().getColor(R.color.mine_bar_bg));
        mRightComplete.setOnClickListener(this);
        mEdtNickName = ((EditText) findViewById(R.id.change_nickname_edt_nickname));
        mImgDelete = ((ImageView) findViewById(R.id.change_nickname_img_delete));
        mImgDelete.setOnClickListener(this);
        mEdtNickName.setText(nickName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.change_nickname_img_delete:
                mEdtNickName.setText("");
                break;
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.bar_right:
                // Trimming happens before the length check, so "  a  " counts as 1 and is
                // rejected, while " ab " becomes "ab" (2) and is returned. Both bounds, 2 and 12,
                // are inclusive and count UTF-16 chars.
                String nickName = mEdtNickName.getText().toString().trim();
                if(nickName.length()>=2&&nickName.length()<=12){
                    setResult(RESULT_OK,new Intent().putExtra("nickname",nickName));
                    finish();
                }else{
                    // On a rejected length the screen stays open with the typed text unchanged.
                    Toast.makeText(ChangeNickNameActivity.this,"用户名长度应为2-12个字",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Reports the screen's foreground time to MobclickAgent, paired with onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
