/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, libammsdk): a sign-in/share/pay service that is
 * not served by Maven Central and not rebuilt here.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
    int COMMAND_SENDAUTH = 1;
    int COMMAND_SENDMESSAGE_TO_WX = 2;
    int COMMAND_PAY_BY_WX = 5;
}
