/*
 * SdkBase.continueGame calls this when the player declines quitting in SdkM4399's quit dialog.
 */
package com.netease.ntunisdk.base;

public interface OnContinueListener {
    void continueGame();
}
