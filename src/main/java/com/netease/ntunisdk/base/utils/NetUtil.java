/*
 * Runs one HTTP GET on a new named thread and gives the outcome to WgetDoneCallback on that same
 * thread, not the caller's.
 */
package com.netease.ntunisdk.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {
    /** GET on a background thread; hands the body (or null on failure) to the callback on that thread. */
    public static void wget(final String url, final WgetDoneCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                String result = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Each timeout is 10 s, so a dead host fails after about that long in the
                    // connect or read phase.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Any status other than 200 leaves result null, the same as an exception.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        // Copies in 4096-byte chunks until read returns -1; the body is then
                        // decoded as UTF-8 whatever charset the response declares.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        result = out.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    result = null;
                }
                // Called once on every path, with the body or null.
                callback.ProcessResult(result);
            }
        }, "NetUtil.wget").start();
    }
}
