/*
 * SdkBase.exitApp calls exitApp when the player confirms quitting in the exit view.
 */
package com.netease.ntunisdk.base;

public interface OnExitListener {
    void exitApp();

    void onOpenExitViewFailed();
}
