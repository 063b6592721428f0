/*
 * Passes debug and error messages straight to Android's Log under the caller's tag.
 */
package sms.purchasesdk.cartoon.util;

import android.util.Log;

public class SdkLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
