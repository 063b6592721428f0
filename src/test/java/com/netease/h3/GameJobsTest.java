/*
 * Tests CakeMania's jobs outside login: notice alarms and notifications, opening URLs, update and
 * message dialogs, GM bridge calls run on the UI thread, quitting, lifecycle forwarding to SDK
 * hooks, and lifecycle callback counts. Before each test the game is built and set up through an
 * ActivityController that tests keep for lifecycle steps. After each test the SDK that the game's
 * init started is destroyed. Tests call the game's static entry points and check the results
 * through Robolectric shadows.
 */
package com.netease.h3;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import com.netease.unisdk.libunisdkgmbridge.UnisdkNtGmBridge;

import cn.m4399.operate.OperateCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * Kept so tests can drive lifecycle steps such as pause, stop, restart and configuration
     * changes.
     */
    private ActivityController<CakeMania> controller;
    private CakeMania game;

    /** The game's init started the SDK; it ends here, so its statistics threads don't outlive the test. */
    @After
    public void end() {
        OperateCenter.getInstance().destroy();
    }

    @Before
    public void start() {
        controller = Robolectric.buildActivity(CakeMania.class).setup();
        game = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noticeAlarmFiresWhileAwayAndRemovalCancelsIt() throws Exception {
        AlarmManager am = game.getSystemService(AlarmManager.class);
        NotificationManager nm = game.getSystemService(NotificationManager.class);
        // Two notices make two scheduled alarms; "bake" is found by its INTERVAL_HOUR interval, so
        // the test does not depend on list order.
        CakeMania.pushMessage("Cakes are ready", "bake", 2, 1000f);
        CakeMania.pushMessage("Shop opens", "shop", 1, 0f);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        ScheduledAlarm bake = alarms.get(0).interval == AlarmManager.INTERVAL_HOUR ? alarms.get(0) : alarms.get(1);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, bake.type);

        // The game is paused and stopped first, so the alarm fires while the game is away; send
        // fires its PendingIntent and idle delivers it.
        controller.pause().stop();
        bake.operation.send();
        idle();
        assertEquals("Cakes are ready", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());

        // Removing "bake" leaves one alarm; removeAllMessage clears the rest and every active
        // notification.
        CakeMania.removeMessage("bake");
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        CakeMania.removeAllMessage();
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void openUrlStartsBrowser() {
        CakeMania.openUrl("http://cake.example/news");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://cake.example/news", view.getDataString());
    }

    @Test
    public void updateDialogsOpenUrlOrAnswer() {
        // With true, the positive button opens the given URL; with false, the negative button
        // starts nothing; the message box closes on its positive button.
        CakeMania.ShowDialog(true, "http://cake.example/new.apk");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://cake.example/new.apk", shadowOf(game).getNextStartedActivity().getDataString());

        CakeMania.ShowDialog(false, "http://cake.example/new.apk");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());

        CakeMania.MessageBox("Patch 1.2 is ready");
        idle();
        AlertDialog patch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Patch 1.2 is ready", shadowOf(patch).getMessage());
        patch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(patch.isShowing());
    }

    @Test
    public void gmCallsReachBridgeOnUiThread() {
        UnisdkNtGmBridge gm = UnisdkNtGmBridge.getInst();
        // The bridge is a shared instance, so its call log is cleared first.
        gm.calls.clear();
        CakeMania.openGMSite("h3", "tok1");
        CakeMania.openDevGMSite("h3dev", "tok2");
        CakeMania.launchBrowser("http://gm.example/faq");
        // No call has arrived before idle, so all three are posted to the main looper; each entry
        // ends in "@ui" and keeps call order.
        assertTrue(gm.calls.isEmpty());
        idle();
        assertEquals(Arrays.asList("ntOpenGMSite[h3, tok1]@ui", "ntOpenDevGMSite[h3dev, tok2]@ui",
                "launchBrowser[http://gm.example/faq]@ui"), gm.calls);
    }

    @Test
    public void exitWithoutExitViewFinishesGame() {
        CakeMania.exitGame(); // the game's own quit: exitApp, as try_exit_game takes it when the SDK has no exit view
        assertTrue(game.isFinishing());
    }

    @Test
    public void lifecycleReachesSdkHooks() {
        // Clearing the log leaves only the hooks logged from here; containsAll ignores order and
        // repeats.
        ShadowLog.clear();
        Configuration portrait = new Configuration(game.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        controller.windowFocusChanged(true);
        controller.newIntent(new Intent("again"));
        controller.saveInstanceState(new Bundle());
        controller.pause().stop().restart().start().resume();
        // Request code 7 with RESULT_OK must reach handleOnActivityResult.
        shadowOf(game).callOnActivityResult(7, CakeMania.RESULT_OK, null);
        List<String> hooks = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniSDK Base")) {
            hooks.add(item.msg);
        }
        assertTrue(hooks.toString(), hooks.containsAll(Arrays.asList("handleOnConfigurationChanged",
                "handleOnWindowFocusChanged", "handleOnNewIntent", "handleOnSaveInstanceState", "handleOnPause",
                "handleOnStop", "handleOnRestart", "handleOnStart", "handleOnResume", "handleOnActivityResult")));
    }

    @Test
    public void returningToGameStartsItOnceAndResumesItOnce() {
        List<String> seen = new ArrayList<String>();
        // The proxy records only onActivityStarted and onActivityResumed; other callbacks are
        // ignored, and the Boolean it returns is discarded for these void methods.
        game.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, m, args) -> m.getName().matches("onActivity(Started|Resumed)") && seen.add(m.getName())));
        // After pause and stop, this restart and resume must bring exactly one start and one
        // resume, in that order.
        controller.pause().stop().restart().resume();
        assertEquals(Arrays.asList("onActivityStarted", "onActivityResumed"), seen);
    }
}
