/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk): a sign-in/share/pay service that is
 * not served by Maven Central and not rebuilt here.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
