// Stand-in for the share SDK's result listener.
package com.netease.ntsharesdk;

public interface OnShareEndListener {
    void onShareEnd(String platform, int result, ShareArgs args);
}
