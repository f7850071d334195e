/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk): a sign-in/share/pay service that is
 * not served by Maven Central and not rebuilt here. As the service would, it answers a sign-in or a
 * share by starting the app's own <package>.wxapi.WXEntryActivity; handleIntent() turns that
 * intent back into the response. A sign-in code is "<openid>:<random>", the openid being fixed for
 * this install. A payment is accepted and never completes (the app has no WXPayEntryActivity); a
 * test may read the last one with lastPayReqForTest().
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.UUID;

public class WXAPIFactory {
    private static final String EXTRA_TYPE = "wx_standin_type";
    private static final String EXTRA_CODE = "wx_standin_code";
    private static final String EXTRA_STATE = "wx_standin_state";
    private static PayReq sLastPayReq;

    /** 仅测试用: 最近一次收到的支付请求 */
    public static synchronized PayReq lastPayReqForTest() {
        return sLastPayReq;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // The app id and checkSignature are ignored, and no WeChat app is contacted. Each answer
        // is made up on this device.
        return new StandInApi(context.getApplicationContext());
    }

    private static Intent answer(Context context, String activity, int type) {
        return new Intent().setClassName(context.getPackageName(), context.getPackageName() + activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_TYPE, type);
    }

    private static class StandInApi implements IWXAPI {
        private final Context mContext;

        StandInApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // The SDK reports whether the WeChat app is actually installed, but this stub always
            // reports true.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            final Intent intent;
            switch (req.getType()) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    intent = answer(mContext, ".wxapi.WXEntryActivity", req.getType())
                            .putExtra(EXTRA_CODE, openId() + ":" + UUID.randomUUID())
                            .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    intent = answer(mContext, ".wxapi.WXEntryActivity", req.getType());
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    synchronized (WXAPIFactory.class) {
                        sLastPayReq = (PayReq) req;
                    }
                    // A payment is only stored for lastPayReqForTest(), and no response ever comes
                    // back to the app.
                    return true;
                default:
                    return false;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mContext.startActivity(intent);
                }
            });
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            final int type = intent.getIntExtra(EXTRA_TYPE, 0);
            BaseResp resp;
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
            } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            // Every response here has ERR_OK. A user cancel or a denied sign-in, which WeChat can
            // report, never happens in this stub.
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            handler.onResp(resp);
            return true;
        }

        // 本机安装固定的微信用户
        private String openId() {
            SharedPreferences sp = mContext.getSharedPreferences("wechat-standin", Context.MODE_PRIVATE);
            String openId = sp.getString("openid", null);
            if (openId == null) {
                openId = "wx" + UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("openid", openId).apply();
            }
            return openId;
        }
    }
}
