/*
 * Static logging wrapper: every call is dropped until setLogEnabled(true). Tags get the package
 * prefix only after init; before that the prefix is empty.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.util.Log;

/**
 * Logcat output that the settings switch on; tags carry the app's package.
 */
public class FtnnLog {
    /**
     * Off by default, so nothing reaches logcat until it is switched on.
     */
    private static boolean sEnabled = false;
    private static String sPrefix = "";

    public static void init(Context context) {
        sPrefix = context.getPackageName() + ":";
    }

    public static void setLogEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void v(String tag, Object msg) {
        // String.valueOf turns a null msg into the text "null" instead of failing.
        if (sEnabled) Log.v(sPrefix + tag, String.valueOf(msg));
    }

    public static void d(String tag, Object msg) {
        if (sEnabled) Log.d(sPrefix + tag, String.valueOf(msg));
    }

    public static void i(String tag, Object msg) {
        if (sEnabled) Log.i(sPrefix + tag, String.valueOf(msg));
    }

    public static void w(String tag, Object msg) {
        if (sEnabled) Log.w(sPrefix + tag, String.valueOf(msg));
    }

    public static void e(String tag, Object msg) {
        if (sEnabled) Log.e(sPrefix + tag, String.valueOf(msg));
    }
}
