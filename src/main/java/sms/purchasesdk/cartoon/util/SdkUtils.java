/*
 * Keeps one purchase's state in static fields, so init (or setContext) must run before the
 * telephony and version getters, which read the stored context, and init must run before getTime,
 * which parses the start time init records. Order formats read ids from the getters and turn
 * numbers into short text with the decimal, base 36 and base 62 encoders.
 */
package sms.purchasesdk.cartoon.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import sms.purchasesdk.cartoon.fingerprint.IdentifyApp;
import sms.purchasesdk.cartoon.model.IapWoConfig;
import sms.purchasesdk.cartoon.model.ProductList;

/**
 * State of the purchase in progress (context, app, paycode, trade id, SIM) and the encoders the
 * order formats use.
 */
public class SdkUtils {
    /** SIM operator: 0 China Mobile (or unknown), 1 China Telecom, 2 China Unicom. */
    public static int simType;
    public static IapWoConfig iapWoConfig;
    public static ProductList productList;
    /**
     * These are defaults until init reads the display; init never changes screenScale.
     */
    public static float density = 1.0f;
    public static float screenScale = 1.0f;
    public static int screenWidth = 480;

    /**
     * Digit values 0 to 61 in order: the ten digits, then capitals, then lower case.
     */
    private static final String SMS_CODE_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static Context context;
    private static String appId, appKey, payCode, tradeId, originalTime;

    public static void setAppInfo(String id, String key) {
        appId = id;
        appKey = key;
    }

    /** Starts a purchase: remembers its context, paycode and trade id, and reads the SIM and screen. */
    public static void init(Context ctx, String paycode, String trade) {
        context = ctx;
        payCode = paycode;
        tradeId = trade;
        // Whole seconds, truncated; getTime encodes this same value, so it stays fixed for the
        // whole purchase.
        originalTime = String.valueOf(System.currentTimeMillis() / 1000);
        String op = getSimOperator();
        // Example: operator 46006 matches the first pattern and gives 2, 46011 gives 1, and an
        // empty or unlisted code gives 0.
        simType = op.matches("4600[169]") ? 2 : op.matches("46003|46005|46011") ? 1 : 0;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getSimOperator() {
        String op = telephony().getSimOperator();
        return op == null ? "" : op;
    }

    public static String getImsi() {
        return telephony().getSubscriberId();
    }

    public static String getImei() {
        return telephony().getDeviceId();
    }

    public static String getPayCode() {
        return payCode;
    }

    public static String getTradeId() {
        return tradeId;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getProgramId() {
        return appId;
    }

    /** No channel is configured: "0" is sent as none. */
    public static String getChannelId() {
        return "0";
    }

    public static String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSdkVersion() {
        return "1.0";
    }

    /** Seconds since 1970 at the start of the purchase, in decimal. */
    public static String getOriginalTime() {
        return originalTime;
    }

    public static String getTime() {
        // Example: a start time of 3723 seconds is 60 × 62 + 3, which encodes as "y3".
        return toSmsCode(Long.parseLong(originalTime));
    }

    public static String toDigits(String s) {
        // Keeps only ASCII digits, so "ab12c3" gives "123"; null gives an empty string.
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    public static String toDecimalString(String s) {
        String digits = toDigits(s);
        // Input with no digits at all, null included, yields "0" rather than an empty string.
        return digits.length() == 0 ? "0" : digits;
    }

    public static String toRadix36(long value) {
        // Example: 35 gives "Z" and 36 gives "10"; a negative value keeps its leading minus sign.
        return Long.toString(value, 36).toUpperCase();
    }

    public static String toTeleCode(long value) {
        return toRadix36(value);
    }

    /** Base 62: 0-9, A-Z, a-z. */
    public static String toSmsCode(long value) {
        StringBuilder sb = new StringBuilder();
        do {
            // Digits come out least significant first, so each is inserted at the front; zero
            // still yields "0" because the loop body runs once. The value must not be negative,
            // since a negative remainder is not a valid index.
            sb.insert(0, SMS_CODE_DIGITS.charAt((int) (value % 62)));
            value /= 62;
        } while (value > 0);
        return sb.toString();
    }

    public static String encrypt(String value) {
        return IdentifyApp.hidden("dmsn encryption");
    }

    public static void saveDmsn(String value) {
        // commit writes synchronously and returns only after the value is stored under "dmsn" in
        // the private "sms_purchase" preferences.
        context.getSharedPreferences("sms_purchase", Context.MODE_PRIVATE).edit().putString("dmsn", value).commit();
    }
}
