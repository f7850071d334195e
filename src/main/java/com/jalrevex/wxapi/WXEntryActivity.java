/*
 * Receives WeChat SDK callbacks: onCreate builds an IWXAPI and hands it the launching intent, and
 * the SDK then calls back onReq or onResp on this activity. A successful login passes its auth
 * code to BindPhoneActivity as the "wechatcode" extra, while share results only show a status
 * toast. Incoming requests are ignored.
 */
package com.jalrevex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalrevex.ui.BindPhoneActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    protected void onCreate(Bundle savedInstanceState) {
        // The third argument false turns off the SDK's signature check.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // Dispatches the intent's request or response to onReq or onResp before the activity's
        // super.onCreate runs.
        api.handleIntent(this.getIntent(), this);
        super.onCreate(savedInstanceState);
    }


    /**
     * Requests from WeChat are ignored and the activity is not finished.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other error code (a failure) is told and closes the activity; a response type not listed
        // here falls through without calling finish.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH://微信登陆
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // The cast holds because the type is COMMAND_SENDAUTH; the code is
                        // forwarded unchanged and this activity closes, so back does not return to
                        // it.
                        String code = ((SendAuth.Resp) resp).code;
                        startActivity(new Intent(this, BindPhoneActivity.class).putExtra("wechatcode", code));
                        finish();
                        break;
                    // Cancelling closes silently, with no toast.
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        Toast.makeText(this, "登录拒绝", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    default:
                        Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;


            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX://微信分享
                // Share results mirror login: a toast for success, denial and other errors, none
                // for cancel, and the activity closes in each case.
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        Toast.makeText(this, "分享拒绝", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    default:
                        Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;
        }
    }
}
