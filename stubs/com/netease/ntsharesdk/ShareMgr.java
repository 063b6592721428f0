// Stand-in for the share SDK (WeChat/Weibo/Yixin are outside services): it records each share and answers
// from whether the platform's app is installed (0 shared, 2 failed), as the real SDK would after handing it on.
package com.netease.ntsharesdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareMgr {
    private static final ShareMgr sInst = new ShareMgr();
    private static final HashMap<String, String> PACKAGES = new HashMap<String, String>();
    static {
        PACKAGES.put("Weixin", "com.tencent.mm");
        PACKAGES.put("Weibo", "com.sina.weibo");
        PACKAGES.put("Yixin", "im.yixin");
    }
    private Context context;
    private OnShareEndListener listener;
    public final List<Object[]> shared = new ArrayList<Object[]>();

    public static ShareMgr getInst() {
        return sInst;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    public void setShareEndListener(OnShareEndListener l) {
        listener = l;
    }

    public void share(ShareArgs args, String platform) {
        shared.add(new Object[] {platform, args});
        int result = 0;
        try {
            context.getPackageManager().getPackageInfo(PACKAGES.get(platform), 0);
        } catch (PackageManager.NameNotFoundException e) {
            result = 2;
            args.setFailMsg(platform + " not installed");
        }
        if (listener != null) {
            listener.onShareEnd(platform, result, args);
        }
    }
}
