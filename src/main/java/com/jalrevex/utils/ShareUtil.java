/*
 * Sends a webpage message to WeChat through its SDK. Both public methods build the same message
 * from title, description, link and thumbnail, and differ only in the scene: chat session for
 * friends, timeline for the circle. A fresh API object is created and registered on every share,
 * so nothing is kept between calls.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享: 以网页消息分享给好友或朋友圈, 结果回到 wxapi.WXEntryActivity
 */
public class ShareUtil {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    //分享给微信好友
    public static void shareToWeChatFriends(String title, String content, String linkUrl, Bitmap thumb, Context context) {
        share(title, content, linkUrl, thumb, context, SendMessageToWX.Req.WXSceneSession);
    }

    //分享到朋友圈
    public static void shareToWeChatFriendsCirle(String title, String content, String linkUrl, Bitmap thumb, Context context) {
        share(title, content, linkUrl, thumb, context, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void share(String title, String content, String linkUrl, Bitmap thumb, Context context, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, false);
        // Registration with the app id comes before sendReq, since the SDK ties requests to a
        // registered app.
        api.registerApp(APP_ID);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = linkUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        // The thumbnail goes to the SDK as given. Content and title map to the message's
        // description and title.
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        // The scene alone decides whether the message goes to a single chat or to the timeline.
        req.scene = scene;
        api.sendReq(req);
    }
}
