package com.netease.ntunisdk.base;

import android.content.Context;

/** The 4399 channel: carries the game's SDK calls to the operate package. */
public class SdkM4399 extends SdkBase {
    private static final String TAG = "UniSDK m4399";

    SdkM4399(Context ctx) {
        super(ctx);
    }

    public String getChannel() {
        return "m4399";
    }

    public String getPlatform() {
        return "ad";
    }

    public String getSDKVersion(String channel) {
        return "1.0";
    }

    protected void init(OnFinishInitListener listener) {
        listener.finishInit(0);
    }

    protected void upLoadUserInfo() {
    }

    public void ntLogin() {
    }

    public void ntLogout() {
    }

    public void ntOpenManager() {
    }

    public void ntCheckOrder(OrderInfo orderInfo) {
    }

    public void ntSetFloatBtnVisible(boolean visible) {
    }

    public void ntOpenExitView() {
    }

    public void exit() {
    }
}
