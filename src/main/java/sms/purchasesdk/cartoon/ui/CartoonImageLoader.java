/*
 * Loads images from the app's assets by path and caches each decoded bitmap in a static map keyed
 * by that path, so repeat requests share one Bitmap instance. Decoding uses RGB_565, and only
 * paths listed by fillPreloadPaths are rescaled by scaleFactor before caching, so that list must
 * be filled before the first load of those paths. clearCache recycles every cached bitmap and
 * drops the map, and the next loadBitmap rebuilds it. The many static layout fields are shared
 * sizing values kept beside the loader.
 */
package sms.purchasesdk.cartoon.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

public class CartoonImageLoader {
    public static int layoutMode = 0;
    public static int marginTop = 20;
    public static int buttonWidth = 80;
    public static int buttonHeight = 55;
    public static int screenWidth = 480;
    public static int screenHeight = 300;
    public static int marginSmall = 20;
    public static int columnCount = 5;
    public static int rowCount = 5;
    public static int iconPadding = 15;
    public static float iconSize = 40.0f;
    public static float buttonRadius = 80.0f;
    public static Boolean landscape = false;
    public static int alpha = 100;
    public static float scaleX = 1.0f;
    public static float scaleFactor = 1.0f;
    public static float scaleY = 1.0f;
    public static int spacing = 10;
    public static float ratio = 1.0f;
    public static float titleTextSize = 16.0f;
    public static int topPadding = 20;
    public static int leftPadding = 10;
    public static int rightPadding = 10;
    public static float bodyTextSize = 16.0f;
    public static float smallTextSize = 14.0f;
    public static float buttonTextSize = 18.0f;
    public static float largeTextSize = 20.0f;
    private static HashMap bitmapCache = new HashMap();
    private static ArrayList preloadPaths = new ArrayList();

    /**
     * Scales only the axes longer than one pixel. For example, a 100x1 strip with 1.5 and 1.5
     * becomes 150x1, because height is left at factor 1. When both sides are at most one pixel,
     * the height branch is taken, so only width scales.
     */
    public static Bitmap scaleBitmap(float scaleW, float scaleH, Bitmap bmp) {
        Matrix matrix = new Matrix();
        int h = bmp.getHeight();
        int w = bmp.getWidth();
        if (h > 1 && w > 1) {
            matrix.postScale(scaleW, scaleH);
            return Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        } else if (h <= 1) {
            matrix.postScale(scaleW, 1.0f);
            return Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        } else if (w <= 1) {
            matrix.postScale(1.0f, scaleH);
            return Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        }
        return bmp;
    }

    public static Bitmap getBitmap(Context context, String path) {
        return loadBitmap(context, path);
    }

    /**
     * Both non-unit branches apply scaleFactor rather than screenScale itself. At a screenScale of
     * exactly 1.0 the same instance comes back, which loadBitmap detects by identity.
     */
    public static Bitmap scaleForScreen(Bitmap bitmap) {
        Bitmap result;
        if (SdkUtils.screenScale > 1.0f) {
            result = scaleBitmap(scaleFactor, scaleFactor, bitmap);
        } else if (SdkUtils.screenScale < 1.0f) {
            result = scaleBitmap(scaleFactor, scaleFactor, bitmap);
        } else {
            result = bitmap;
        }
        return result;
    }

    /**
     * Membership decides whether loadBitmap rescales a freshly decoded image. This list is empty
     * until fillPreloadPaths runs.
     */
    private static boolean isPreloaded(String imagePath) {
        return preloadPaths.contains(imagePath);
    }

    public static Bitmap loadBitmap(Context context, String path) {
        // clearCache sets the map to null, so it is recreated lazily here.
        if (bitmapCache == null) {
            bitmapCache = new HashMap();
        }
        // A cache hit returns the shared instance, which stays valid only until clearCache
        // recycles it.
        Bitmap bitmap = (Bitmap) bitmapCache.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        AssetManager manager = context.getAssets();
        try {
            InputStream is = manager.open(path);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            // RGB_565 uses two bytes per pixel and has no alpha channel, so any transparency in
            // the asset is lost.
            Bitmap tempBitmap = BitmapFactory.decodeStream(is, null, opt);
            is.close();
            if (isPreloaded(path)) {
                bitmap = scaleForScreen(tempBitmap);
                // The decoded original is recycled only when scaling produced a distinct bitmap.
                // createBitmap can hand back the source itself, and recycling it would also
                // recycle the cached result.
                if (bitmap != tempBitmap) {
                    tempBitmap.recycle();
                    System.gc();
                }
                bitmapCache.put(path, bitmap);
            } else {
                bitmapCache.put(path, tempBitmap);
                bitmap = tempBitmap;
            }
            return bitmap;
        } catch (IOException e) {
            SdkLog.logError("ReadImageFile", "read image fail.......");
            e.printStackTrace();
            // Failures are not cached, so a later call for the same path tries the asset again.
            return null;
        }
    }

    public static void clearCache() {
        if (bitmapCache == null)
            return;
        // Recycling here invalidates every bitmap previously returned by loadBitmap. Callers must
        // not draw those bitmaps after this call.
        for (Map.Entry entry : (Set<Map.Entry>) bitmapCache.entrySet()) {
            Bitmap bitmap = (Bitmap) entry.getValue();
            if (!(bitmap == null || bitmap.isRecycled())) {
                bitmap.recycle();
            }
        }
        System.gc();
        bitmapCache.clear();
        if (bitmapCache.isEmpty()) {
            bitmapCache = null;
        }
        bitmapCache = null;
    }

    /**
     * Clearing first keeps repeated calls from growing the list. Duplicate entries do no harm
     * because the list is only used through contains.
     */
    public static void fillPreloadPaths() {
        if (preloadPaths.size() != 0) {
            preloadPaths.clear();
        }
        preloadPaths.add("dmiap/smsimage/vertical/title2_bg.png");
        preloadPaths.add("dmiap/smsimage/vertical/button_back.png");
        preloadPaths.add("dmiap/smsimage/vertical/icon_success.png");
        preloadPaths.add("dmiap/smsimage/vertical/icon_false.png");
        preloadPaths.add("dmiap/smsimage/vertical/icon_info.png");
        preloadPaths.add("dmiap/smsimage/vertical/infoline.png");
        preloadPaths.add("dmiap/smsimage/vertical/button_back.png");
        preloadPaths.add("dmiap/smsimage/vertical/button_back_Press.png");
        preloadPaths.add("dmiap/smsimage/vertical/top_button_back.png");
        preloadPaths.add("dmiap/smsimage/vertical/top_button_back_press.png");
    }
}
