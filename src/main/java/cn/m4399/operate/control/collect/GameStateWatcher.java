/*
 * Tracks whether the app is launching, in the foreground or resigning, and posts each change to
 * the collect endpoint as a form with an action and a device JSON. run is a small state machine
 * over the shared static state string. The screen receiver writes SCREEN_OFF or SCREEN_UNLOCK into
 * it, and run turns those into reports and a normalized state. Every report also copies the
 * reported action into HeartBeat.appState, which decides whether heartbeats are sent.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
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
 * 根据用户游戏状态收集信息
 */

public class GameStateWatcher implements Runnable {
    private ActivityManager activityManager;
    /**
     * Set on screen off and cleared on unlock; while it is true, getAppState skips the process
     * query and answers APP_WILL_RESIGN_ACTIVE.
     */
    private boolean screenLocked;
    private Context mContext;
    public static int interval = 5;
    /**
     * Static and shared: written both by the broadcast receiver and by run on the executor thread.
     */
    static String state = "APP_DID_FINISH_LAUNCHING";

    public GameStateWatcher(Context context) {
        mContext = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void setState(String state) {
        GameStateWatcher.state = state;
    }

    /**
     * Finds the process named after this package and maps its importance. Foreground, perceptible
     * or visible give APP_DID_BECOME_ACTIVE; anything else, or no matching process, gives
     * APP_WILL_RESIGN_ACTIVE.
     */
    private final String getAppState() {
        if (!screenLocked) {
            List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(mContext.getPackageName())) {
                    switch (appProcess.importance) {
                        case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26:
                        case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                            return "APP_DID_BECOME_ACTIVE";
                        case RunningAppProcessInfo.IMPORTANCE_SERVICE:
                        case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                        case RunningAppProcessInfo.IMPORTANCE_EMPTY:
                        default:
                            return "APP_WILL_RESIGN_ACTIVE";

                    }
                }
            }
            return "APP_WILL_RESIGN_ACTIVE";
        } else {
            return "APP_WILL_RESIGN_ACTIVE";
        }
    }

    @Override
    public void run() {
        if (state.equals("APP_DID_FINISH_LAUNCHING")) {
            reportLaunch();
        } else if (state.equals("SCREEN_OFF")) {

            screenLocked = true;

            reportScreenOff();

        } else if (state.equals("SCREEN_UNLOCK")) {

            screenLocked = false;

            // After unlock the app may still be in the background; in that case the state moves to
            // APP_WILL_RESIGN_ACTIVE without any report being sent.
            if (getAppState().equals("APP_DID_BECOME_ACTIVE")) {

                reportUnlock();

            } else {
                state = "APP_WILL_RESIGN_ACTIVE";
            }
        } else {
            // Reports only changes. For example, with state APP_DID_BECOME_ACTIVE and the app sent
            // to the background, this tick reports APP_WILL_RESIGN_ACTIVE and stores it; later
            // ticks see equal values and stay silent.
            String appState = getAppState();
            if (!state.equals(appState)) {
                report(appState);
                state = appState;
            }
        }
    }

    private void reportLaunch() {
        report("APP_DID_FINISH_LAUNCHING");
        state = "APP_DID_BECOME_ACTIVE";
    }

    private void reportScreenOff() {
        report("APP_WILL_RESIGN_ACTIVE");
        state = "APP_WILL_RESIGN_ACTIVE";
    }

    private void reportUnlock() {
        report("APP_DID_BECOME_ACTIVE");
        state = "APP_DID_BECOME_ACTIVE";
    }

    private void setHeartBeatState(String state) {
        HeartBeat.appState = state;
    }

    private void report(String appState) {
        // Updated before the request, so the heartbeat follows the new state even when the post
        // fails.
        setHeartBeatState(appState);

        //上报数据
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // SSLSocketFactory resolves to the platform's class, which the default https scheme cannot use
        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpPost httpPost = new HttpPost("https://m.gameapi.example/openapi/collect.html");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", appState));
            nameValuePairs.add(new BasicNameValuePair("device", SdkEnvironment.getInstance().getJsonWithUid()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            // A non-200 status only skips the log line, and exceptions are printed. The connection
            // manager is shut down in every case because each report builds its own client.
            if (response.getStatusLine().getStatusCode() == 200) {
                FtnnLog.v("GameStateWatcher", state + "====>" + appState + ": " + EntityUtils.toString(response.getEntity()) +
                        " at " + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

}
