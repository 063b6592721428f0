/*
 * Runs the operate centre's upgrade check, its forced-update and offline dialogs, a resumed APK
 * download and the statistics reports under Robolectric, each against a stub server that is reset
 * first. start gives the OperateCenter singleton a config built from a fresh activity, and signOff
 * clears the account and destroys the centre so no session or timer carries into the next test.
 * Server behaviour such as the platform config, an upgrade offer or the release status is set
 * through StubServer.admin before initWithConfig, so init sees it. Listener callbacks write into
 * the events list or one-element arrays, and the test waits on those with await.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.collect.GameStateWatcher;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.widget.ExitDialog;
import cn.m4399.operate.ui.widget.UpdateDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Json;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.await;
import static testsupport.Steps.overHttps;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateAndStatsTest {
    /**
     * A new host activity is built for every test and passed as the context of each SDK call.
     */
    private Activity game;
    /**
     * Holds the process-wide singleton, so anything it keeps survives between tests unless signOff
     * destroys it.
     */
    private OperateCenter center;
    /**
     * Callback labels in arrival order. After initWithConfig, index 0 is "init", so the download
     * test reads its own result at index 1.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void start() {
        StubServer.ensureRunning();
        // Reset comes before the activity and config are built, so each test starts from the
        // stub's default replies.
        StubServer.admin("reset");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        center = OperateCenter.getInstance();
        // The config must be set before init, which every test reaches through initWithConfig.
        center.setConfig(new OperateCenterConfig.Builder(game).build());
    }

    @After
    public void signOff() {
        AccountManager.clearCurrentAccount();
        center.destroy();
    }

    /**
     * Init is asynchronous. This returns only after onInitFinished has fired and the game info
     * reports union "union40027", so later steps see the game data that init loaded.
     */
    private void initWithConfig() throws Exception {
        center.init(game, new OperateCenter.OnInitGloabListener() {
            public void onSwitchUserAccountFinished(User user) {
            }

            public void onUserAccountLogout(boolean out, int code) {
            }

            public void onInitFinished(boolean ok, User user) {
                events.add("init");
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("init") && "union40027".equals(SdkEnvironment.getInstance().getGameInfo().getGameUnion());
            }
        });
    }

    /**
     * Turns the callback API into a blocking call. The one-element array lets the anonymous
     * listener write a result that the enclosing method can read.
     */
    private UpgradeInfo check() throws Exception {
        final UpgradeInfo[] info = new UpgradeInfo[1];
        center.doCheck(game, new OperateCenter.OnCheckFinishedListener() {
            public void onCheckResponse(UpgradeInfo upgradeInfo) {
                info[0] = upgradeInfo;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return info[0] != null;
            }
        });
        return info[0];
    }

    /**
     * Only the most recently shown dialog is checked, so the wait ends as soon as the newest
     * dialog has the requested type.
     */
    private static <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(ShadowDialog.getLatestDialog());
            }
        });
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /**
     * Finds the view by its resource name through FtnnRes.RId. It throws ClassCastException if
     * that view is not a TextView.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(FtnnRes.RId(id))).getText().toString();
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    @Test
    public void checkReportsNoUpdateThenUpdateWithItsInfo() throws Exception {
        initWithConfig();
        assertEquals(UpgradeInfo.APK_CHECK_NO_UPDATE, check().getResultCode());
        assertTrue(game.getExternalFilesDir("upgrade").delete()); // the player clears the game's files
        // The same check is repeated after the upgrade directory is gone, so the answer must not
        // depend on that directory being there.
        assertEquals(UpgradeInfo.APK_CHECK_NO_UPDATE, check().getResultCode());
        assertTrue(overHttps("/openapi/game-checkApk.html"));

        // The stub now offers version 2.0, code 2, with a size of 200000 bytes.
        StubServer.admin("platform-upgrade?version=2.0&versioncode=2&size=200000");
        UpgradeInfo info = check();
        assertEquals(UpgradeInfo.APK_CHECK_NEED_UPDATE, info.getResultCode());
        assertEquals(UpgradeInfo.UPGRADE_TYPE_APK, info.getUpgradeType());
        // The size appears in megabytes to two decimals: 200000 / 1048576 ≈ 0.1907, shown as
        // "0.19".
        assertEquals("2.0/2/Version 2.0: new levels./0.19", info.getVersionName() + "/" + info.getVersionCode() + "/"
                + info.getUpgradeMsg() + "/" + info.getUpgradeSize());
        // Neither forced nor backed by a local file, because compel was not set and nothing has
        // been downloaded.
        assertFalse(info.isCompel() || info.haveLocalSrc());
    }

    @Test
    public void autoCheckShowsForcedUpdateThatCannotBeSetAside() throws Exception {
        // With switch_auto_update at 1, init runs the check itself. With compel=1, the offered
        // update is forced.
        StubServer.admin("platform-config", "{\"operate_config\":{\"switch_auto_update\":1}}");
        StubServer.admin("platform-upgrade?version=2.0&versioncode=2&compel=1");
        initWithConfig();
        UpdateDialog dialog = awaitDialog(UpdateDialog.class);
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, "tv_dialog_title"), text(dialog, "tv_dialog_title").contains("2.0"));
        // The left button is gone, so the dialog offers no way to postpone the update.
        assertEquals(View.GONE, dialog.findViewById(FtnnRes.RId("btn_dialog_left")).getVisibility());
        dialog.onBackPressed(); // once: a hint, the dialog stays
        // Runs any work posted to the main looper, so a dismissal triggered by back would already
        // have happened before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadFailsWhenTheFileMissesItsMd5() throws Exception {
        // The stub's reply is kept so its md5_file can be written into the meta file.
        Map<String, Object> release = (Map<String, Object>) Json.parse(StubServer.admin("platform-upgrade?version=2.0&versioncode=2"));
        initWithConfig();
        File dir = game.getExternalFilesDir("upgrade"); // a broken partial download from an earlier run, to be resumed
        File apk = new File(dir, "com.netease.h3.com4399.apk");
        // 1000 zero bytes, which cannot match the release's checksum.
        write(apk, new byte[1000]);
        // The meta file records the release's md5_file next to the stale apk.
        write(new File(dir, ".upgrade_meta"), ((String) release.get("md5_file")).getBytes("UTF-8"));
        // A check has to come before doDownload so the centre holds the upgrade it is going to
        // fetch.
        assertEquals(UpgradeInfo.APK_CHECK_NEED_UPDATE, check().getResultCode());

        center.doDownload(game, new OperateCenter.OnDownloadListener() {
            public void onDownloadFail(int reason, String msg) {
                events.add("failed " + reason);
            }

            public void onDownloadProgress(long current, long total) {
            }

            public void onDownloadStart() {
            }

            public void onDownloadSuccess() {
                events.add("downloaded");
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                // More than one event is needed because index 0 is already "init".
                return events.size() > 1;
            }
        });
        // The download fails with APK_CHECK_APK_MD5, and the next assertion shows that the
        // mismatching file was deleted.
        assertEquals("failed " + UpgradeInfo.APK_CHECK_APK_MD5, events.get(1));
        assertFalse(apk.exists());
    }

    @Test
    public void gameOfflineShowsTheExitDialog() throws Exception {
        StubServer.admin("platform-config", "{\"operate_config\":{\"switch_auto_update\":1}}");
        // The release is marked offline. With auto update on, the check that init runs reports
        // this.
        StubServer.admin("platform-release?status=offline");
        initWithConfig();
        ExitDialog dialog = awaitDialog(ExitDialog.class); // its button ends the process: not clicked here
        assertTrue(dialog.isShowing());
        String message = text(dialog, "tv_dialog_msg");
        // The message must carry both the numeric offline code and its text. The message itself is
        // shown if the assertion fails.
        assertTrue(message, message.contains(String.valueOf(UpgradeInfo.APK_CHECK_GAME_OFFLINE))
                && message.contains("the game is offline, its servers are closed"));
    }

    /**
     * Reads every request the stub received on the collect path and returns their actions in
     * order. Any report whose device JSON lacks game key 40027 fails the test, even when this is
     * called inside await.
     */
    @SuppressWarnings("unchecked")
    private static List<String> collected() {
        List<String> actions = new ArrayList<String>();
        for (Object o : (List<Object>) Json.parse(StubServer.admin("received?path=/openapi/collect.html"))) {
            Map<String, String> params = (Map<String, String>) ((Map<String, Object>) o).get("params");
            assertTrue(params.get("device"), params.get("device").contains("\"GAME_KEY\":\"40027\""));
            actions.add(params.get("action"));
        }
        return actions;
    }

    /**
     * Counts all reports received so far, not only new ones, and waits until the action has
     * appeared at least the given number of times.
     */
    private static void awaitCollected(final String action, final int times) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(collected(), action) >= times;
            }
        });
    }

    @Test
    public void statisticsReachCollectAtConfigIntervalsUntilDestroy() throws Exception {
        // Both the heartbeat and the game watcher use an interval of 1.
        StubServer.admin("platform-config", "{\"operate_config\":{\"heartbeat_time_interval\":1,\"gamewatcher_time_interval\":1}}");
        RunningAppProcessInfo process = new RunningAppProcessInfo(game.getPackageName(), 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // A fake process list puts the game's package in the foreground, which is what the watcher
        // reads for the game's state.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // The state is preset so the launch event is reported, and the test expects it exactly
        // once.
        new GameStateWatcher(game).setState("APP_DID_FINISH_LAUNCHING"); // as in a freshly started process
        initWithConfig();
        awaitCollected("APP_HEARTBEAT", 1);
        long first = System.currentTimeMillis();
        awaitCollected("APP_HEARTBEAT", 3);
        long spent = System.currentTimeMillis() - first;
        // The first to third heartbeat spans two intervals, so with interval 1 the gap must exceed
        // 1000 ms and stay under 10000 ms.
        assertTrue("2 heartbeats took " + spent, spent > 1000 && spent < 10000);
        assertEquals(1, Collections.frequency(collected(), "APP_DID_FINISH_LAUNCHING"));

        // Only the process importance changes. The watcher has to notice this by itself to report
        // resign and then become-active.
        process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND; // the player leaves the game
        awaitCollected("APP_WILL_RESIGN_ACTIVE", 1);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        awaitCollected("APP_DID_BECOME_ACTIVE", 1);

        center.destroy();
        // The 300 ms pause lets reports already in flight land before the count is taken.
        Thread.sleep(300);
        int sent = collected().size();
        // 2500 ms covers more than two 1-second intervals, yet the count must not grow after
        // destroy.
        Thread.sleep(2500);
        assertEquals(sent, collected().size());
    }
}
