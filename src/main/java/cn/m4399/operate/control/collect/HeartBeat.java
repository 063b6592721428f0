/*
 * Sends an APP_HEARTBEAT form post with the device JSON to the collect endpoint each time it runs.
 * It does so only while the static appState, kept current by GameStateWatcher, is
 * APP_DID_FINISH_LAUNCHING or APP_DID_BECOME_ACTIVE. DataCollector schedules it at a fixed rate.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 上报心跳数据
 */

public class HeartBeat implements Runnable {
    /**
     * Written by GameStateWatcher.report on the watcher's thread and read here on the heartbeat
     * thread.
     */
    public static String appState = "APP_DID_FINISH_LAUNCHING";

    public HeartBeat(Context context) {
    }

    @Override
    public void run() {
        // With the default 20 s rate and the app in the background, each tick stops at this check
        // and sends nothing until the watcher reports the app active again.
        if (appState.equals("APP_DID_FINISH_LAUNCHING") || appState.equals("APP_DID_BECOME_ACTIVE")) {
            sendHeartbeat();
        }
    }

    private void sendHeartbeat() {
        // A fresh client is built for each beat and closed in finally whatever the outcome.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // SSLSocketFactory resolves to the platform's class, which the default https scheme cannot use
        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpPost httpPost = new HttpPost("https://m.gameapi.example/openapi/collect.html");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "APP_HEARTBEAT"));
            nameValuePairs.add(new BasicNameValuePair("device", SdkEnvironment.getInstance().getJsonWithUid()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                FtnnLog.v("HeartBeat", EntityUtils.toString(response.getEntity()) + " at: " + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
