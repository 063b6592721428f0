// Stand-in for the GM (customer service) bridge SDK: it records each call with its arguments and the thread it came on.
package com.netease.unisdk.libunisdkgmbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnisdkNtGmBridge {
    private static final UnisdkNtGmBridge sInst = new UnisdkNtGmBridge();
    public final List<String> calls = new ArrayList<String>();

    public static UnisdkNtGmBridge getInst() {
        return sInst;
    }

    private void record(String name, Object... args) {
        boolean ui = Looper.myLooper() == Looper.getMainLooper();
        calls.add(name + Arrays.toString(args) + (ui ? "@ui" : "@bg"));
    }

    public void handleNewIntent(Context context, Intent intent) {
        record("handleNewIntent", intent == null ? null : intent.getAction());
    }

    public void ntOpenGMSite(Activity activity, String appCode, String token) {
        record("ntOpenGMSite", appCode, token);
    }

    public void ntOpenDevGMSite(Activity activity, String appCode, String token) {
        record("ntOpenDevGMSite", appCode, token);
    }

    public void launchBrowser(Activity activity, String url) {
        record("launchBrowser", url);
    }
}
