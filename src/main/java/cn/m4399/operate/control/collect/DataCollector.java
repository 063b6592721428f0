/*
 * Drives periodic data collection. The constructor builds a game state watcher and a heartbeat
 * task. updateConfig schedules each task on its own single-thread scheduled executor and registers
 * a receiver for screen-off and user-present broadcasts. The receiver only writes a state string
 * into the watcher, which acts on it at its next scheduled run, and the watcher in turn tells the
 * heartbeat whether the app is active. finalize stops both executors and unregisters the receiver.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DataCollector {
    protected Context context;
    GameStateWatcher gameStateWatcher;
    HeartBeat heartBeat;

    ScheduledExecutorService watcherExecutor;
    ScheduledExecutorService heartbeatExecutor;
    private GameStateBroadcastReceiver screenReceiver;

    public DataCollector(Context context) {
        this.context = context;

        this.gameStateWatcher = new GameStateWatcher(this.context);
        this.heartBeat = new HeartBeat(this.context);
    }

    public void updateConfig(JSONObject config) {
        // Intervals are in seconds. The initial delay is 0, so both tasks start at once: with the
        // defaults the heartbeat fires at 0, 20, 40 s and the watcher at 0, 5, 10 s.
        int hbInterval = config.optInt("heartbeat_time_interval", 20);
        int scInterval = config.optInt("gamewatcher_time_interval", 5);

        FtnnLog.v("DataCollector", "hbInterval : " + hbInterval + ", scInterval: " + scInterval);

        watcherExecutor = Executors.newScheduledThreadPool(1);
        heartbeatExecutor = Executors.newScheduledThreadPool(1);
        heartbeatExecutor.scheduleAtFixedRate(heartBeat, 0, hbInterval, TimeUnit.SECONDS);
        watcherExecutor.scheduleAtFixedRate(gameStateWatcher, 0, scInterval, TimeUnit.SECONDS);

        registerScreenReceiver();
    }

    @Override
    public void finalize() {
        // Both executors are only ever created together in updateConfig, so checking one covers
        // the other.
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
            watcherExecutor.shutdownNow();
        }
        if (screenReceiver != null) {
            // Registered on the application context, so it must be unregistered there too
            context.getApplicationContext().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        screenReceiver = new GameStateBroadcastReceiver();
        if (screenReceiver != null) {
            context.getApplicationContext().registerReceiver(screenReceiver, filter);
        }
    }

    /**
     * BroadcastReceiver for receiving ACTION_SCREEN_OFF and ACTION_USER_PRESENT
     * broadcasts
     */
    public class GameStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            // This only records the new state; the report happens on the watcher's executor thread
            // at its next tick, up to one watcher interval later.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                gameStateWatcher.setState("SCREEN_OFF");
                FtnnLog.v("DataCollector", "Screen off...");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                gameStateWatcher.setState("SCREEN_UNLOCK");
                FtnnLog.v("DataCollector", "Unlock keyguard...");
            }
        }

    }
}
