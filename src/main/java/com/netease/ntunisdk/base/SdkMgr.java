/*
 * Holds the one channel instance: init replaces it with a new SdkM4399, and getInst returns it, or
 * null before init and after destroyInst.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

public class SdkMgr {
    private static SdkBase sInst = null;

    /** Creates the channel the game talks to. */
    public static void init(Context ctx) {
        sInst = new SdkM4399(ctx);
    }

    public static GamerInterface getInst() {
        return sInst;
    }

    public static void destroyInst() {
        sInst = null;
    }
}
