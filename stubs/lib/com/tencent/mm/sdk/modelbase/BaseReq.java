/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk): a sign-in/share/pay service that is
 * not served by Maven Central and not rebuilt here.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
