/*
 * Declares the calls a game makes on the SDK layer: string and integer properties, listener
 * registration with priorities, account and order actions prefixed nt, and hooks for Activity
 * lifecycle events. SdkBase implements the shared part and SdkM4399 the channel work, and SdkMgr
 * hands the game its instance typed as this interface.
 */
package com.netease.ntunisdk.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

/** What the game calls on the SDK layer. */
public interface GamerInterface {
    void setGlView(View view);

    void setPropInt(String key, int value);

    int getPropInt(String key, int defaultValue);

    void setPropStr(String key, String value);

    String getPropStr(String key);

    void setUserInfo(String key, String value);

    /**
     * Each listener setter takes a priority; in SdkBase a new listener replaces the held one only
     * when its priority is equal or higher, and the starting value is -1.
     */
    void setLoginListener(OnLoginDoneListener listener, int priority);

    void setLogoutListener(OnLogoutDoneListener listener, int priority);

    void setOrderListener(OnOrderCheckListener listener, int priority);

    void setContinueListener(OnContinueListener listener, int priority);

    void setExitListener(OnExitListener listener, int priority);

    String getChannel();

    String getPayChannel();

    String getPlatform();

    String getUdid();

    String getSDKVersion(String channel);

    boolean hasFeature(String feature);

    /**
     * In SdkBase the channel's init runs first; on code 0 the RetrieveUser config and device
     * requests start before the game's listener gets the code.
     */
    void ntInit(OnFinishInitListener listener);

    void ntLogin();

    void ntLogout();

    void ntOpenManager();

    void ntCheckOrder(OrderInfo orderInfo);

    void ntSetFloatBtnVisible(boolean visible);

    void ntUpLoadUserInfo();

    void ntGameLoginSuccess();

    void ntOpenExitView();

    /**
     * In SdkM4399 this only destroys the operate center and does not call the exit listener.
     */
    void exit();

    void handleOnConfigurationChanged(Configuration newConfig);

    void handleOnWindowFocusChanged(boolean hasFocus);

    void handleOnNewIntent(Intent intent);

    void handleOnSaveInstanceState(Bundle outState);

    void handleOnStart();

    void handleOnRestart();

    void handleOnStop();

    void handleOnPause();

    void handleOnResume();

    void handleOnActivityResult(int requestCode, int resultCode, Intent data);
}
