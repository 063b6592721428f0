/*
 * Common base for a channel: it keeps string and integer properties, on/off features, and one
 * listener for each of five events, and it forwards the game's calls to channel hooks. Subclasses
 * supply init and upLoadUserInfo, which ntInit and ntUpLoadUserInfo wrap so that RetrieveUser
 * requests follow them. Subclasses report results through the protected loginDone, logoutDone,
 * checkOrderDone, continueGame and exitApp, which pass each result to the registered listener or
 * drop it when the slot is empty. The lifecycle handlers here only log.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import java.util.HashMap;

/** The SDK layer's common part: properties, listeners, features and RetrieveUser; a channel does the nt* work. */
public abstract class SdkBase implements GamerInterface {
    private static final String TAG = "UniSDK Base";
    protected final Context myCtx;
    protected View glView;
    private final HashMap<String, String> propStr = new HashMap<String, String>();
    private final HashMap<String, Integer> propInt = new HashMap<String, Integer>();
    private final HashMap<String, Boolean> features = new HashMap<String, Boolean>();
    /**
     * Slot 0 login, 1 logout, 2 order, 3 continue, 4 exit; the same index selects the entry in
     * priorities.
     */
    private final Object[] listeners = new Object[5];
    /**
     * -1 in every slot lets the first registration with priority -1 or higher take the slot.
     */
    private final int[] priorities = {-1, -1, -1, -1, -1};
    private final RetrieveUser retrieveUser;

    protected SdkBase(Context ctx) {
        myCtx = ctx;
        retrieveUser = new RetrieveUser(this, ctx);
    }

    public void setGlView(View view) {
        glView = view;
    }

    public void setPropInt(String key, int value) {
        propInt.put(key, value);
    }

    public int getPropInt(String key, int defaultValue) {
        Integer v = propInt.get(key);
        // A missing key returns defaultValue; the null check keeps unboxing from failing.
        return v == null ? defaultValue : v;
    }

    public void setPropStr(String key, String value) {
        propStr.put(key, value);
    }

    public String getPropStr(String key) {
        return propStr.get(key);
    }

    /** The player's info lands among the string properties, where RetrieveUser and the channel read it. */
    public void setUserInfo(String key, String value) {
        setPropStr(key, value);
    }

    protected void setFeature(String feature, boolean on) {
        features.put(feature, on);
    }

    public boolean hasFeature(String feature) {
        Boolean on = features.get(feature);
        // Features never set are false, and the null check avoids unboxing null.
        return on != null && on;
    }

    /**
     * An equal priority also replaces the listener, so the latest of equal priorities wins.
     * Example: priority 5 then 3 keeps the first listener; 5 then 5 keeps the second. A null
     * listener at a high enough priority empties the slot.
     */
    private void setListener(int slot, Object listener, int priority) {
        if (priority >= priorities[slot]) {
            listeners[slot] = listener;
            priorities[slot] = priority;
        }
    }

    public void setLoginListener(OnLoginDoneListener l, int priority) {
        setListener(0, l, priority);
    }

    public void setLogoutListener(OnLogoutDoneListener l, int priority) {
        setListener(1, l, priority);
    }

    public void setOrderListener(OnOrderCheckListener l, int priority) {
        setListener(2, l, priority);
    }

    public void setContinueListener(OnContinueListener l, int priority) {
        setListener(3, l, priority);
    }

    public void setExitListener(OnExitListener l, int priority) {
        setListener(4, l, priority);
    }

    /**
     * When the slot is empty the result is only logged, so a result reported before a listener is
     * registered is lost.
     */
    protected void loginDone(int code) {
        UniSdkUtils.d(TAG, "loginDone " + code);
        if (listeners[0] != null) ((OnLoginDoneListener) listeners[0]).loginDone(code);
    }

    protected void logoutDone(int code) {
        UniSdkUtils.d(TAG, "logoutDone " + code);
        if (listeners[1] != null) ((OnLogoutDoneListener) listeners[1]).logoutDone(code);
    }

    protected void checkOrderDone(OrderInfo oi) {
        if (listeners[2] != null) ((OnOrderCheckListener) listeners[2]).orderCheckDone(oi);
    }

    protected void continueGame() {
        if (listeners[3] != null) ((OnContinueListener) listeners[3]).continueGame();
    }

    protected void exitApp() {
        if (listeners[4] != null) ((OnExitListener) listeners[4]).exitApp();
    }

    /**
     * Final so a channel can't skip the wrap. The channel's init reports to an inner listener,
     * which on code 0 starts the config and device RetrieveUser requests before passing the code
     * on; any other code goes straight to the game's listener.
     */
    public final void ntInit(final OnFinishInitListener listener) {
        init(new OnFinishInitListener() {
            public void finishInit(int code) {
                if (code == 0) {
                    retrieveUser.requestRetrieveUser4Config();
                    retrieveUser.requestRetrieveUser4Device();
                }
                listener.finishInit(code);
            }
        });
    }

    /** The channel's own init. */
    protected abstract void init(OnFinishInitListener listener);

    /**
     * The channel's own handling runs first, then the RetrieveUser login request.
     */
    public final void ntUpLoadUserInfo() {
        upLoadUserInfo();
        retrieveUser.requestRetrieveUser4Login();
    }

    /** The channel's own handling of the player's info. */
    protected abstract void upLoadUserInfo();

    /**
     * Same as the login channel unless a subclass overrides it.
     */
    public String getPayChannel() {
        return getChannel();
    }

    public String getUdid() {
        // ANDROID_ID from the system's secure settings, read again on each call.
        return Settings.Secure.getString(myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void ntGameLoginSuccess() {
        // Only logs the UIN property, which SdkM4399 sets on login.
        UniSdkUtils.d(TAG, "ntGameLoginSuccess " + getPropStr("UIN"));
    }

    public void handleOnConfigurationChanged(Configuration newConfig) {
        UniSdkUtils.d(TAG, "handleOnConfigurationChanged");
    }

    public void handleOnWindowFocusChanged(boolean hasFocus) {
        UniSdkUtils.d(TAG, "handleOnWindowFocusChanged");
    }

    public void handleOnNewIntent(Intent intent) {
        UniSdkUtils.d(TAG, "handleOnNewIntent");
    }

    public void handleOnSaveInstanceState(Bundle outState) {
        UniSdkUtils.d(TAG, "handleOnSaveInstanceState");
    }

    public void handleOnStart() {
        UniSdkUtils.d(TAG, "handleOnStart");
    }

    public void handleOnRestart() {
        UniSdkUtils.d(TAG, "handleOnRestart");
    }

    public void handleOnStop() {
        UniSdkUtils.d(TAG, "handleOnStop");
    }

    public void handleOnPause() {
        UniSdkUtils.d(TAG, "handleOnPause");
    }

    public void handleOnResume() {
        UniSdkUtils.d(TAG, "handleOnResume");
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "handleOnActivityResult");
    }
}
