/*
 * Static resource lookup that init must set up before any R call, because sRes is null until then.
 * Ids are looked up in the package of the context given to init, and the application's Resources
 * are kept rather than an Activity's.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks resources up by name in the app's package; an unknown name gives 0.
 */
public class FtnnRes {
    private static Resources sRes;
    private static String sPackage;

    public static void init(Context context) {
        sRes = context.getApplicationContext().getResources();
        sPackage = context.getPackageName();
    }

    public static int R(String name, String type) {
        // getIdentifier does a lookup by name on each call, which is slower than a compiled R
        // field.
        return sRes.getIdentifier(name, type, sPackage);
    }

    public static int RId(String name) {
        return R(name, "id");
    }

    public static int RLayout(String name) {
        return R(name, "layout");
    }

    public static int RString(String name) {
        return R(name, "string");
    }

    public static int RDrawable(String name) {
        return R(name, "drawable");
    }

    public static int RStyle(String name) {
        return R(name, "style");
    }

    public static int RAnim(String name) {
        return R(name, "anim");
    }

    public static String RStringStr(String name) {
        int id = RString(name);
        // A missing string gives an empty text instead of a Resources.NotFoundException.
        return id == 0 ? "" : sRes.getString(id);
    }
}
