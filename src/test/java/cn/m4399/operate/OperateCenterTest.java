/*
 * Robolectric tests that drive the operate center singleton end to end against a local stub
 * server: init with a stored session, sign-in through the login web page or the game-centre app,
 * switching and logging out, cached accounts, recharge, patch updates and the quit dialog. Each
 * listener appends a short line to events, and tests wait on and assert those lines by prefix. The
 * stub answers both the SDK and the test's own admin calls, which seed sessions, change replies
 * and report which requests arrived.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.utils.Md5Utils;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.sigpipe.jbsdiff.Diff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.Json;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.await;
import static testsupport.Steps.find;
import static testsupport.Steps.http;
import static testsupport.Steps.overHttps;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperateCenterTest {
    private Activity game;
    private OperateCenter center;
    /**
     * Newest line last; last() and awaitEvent() search from the end, and a test clears the list
     * when an earlier line would match the same prefix.
     */
    private final List<String> events = new ArrayList<String>();

    private final OperateCenter.OnLoginFinishedListener onLogin = new OperateCenter.OnLoginFinishedListener() {
        public void onLoginFinished(boolean ok, int code, User user) {
            // Gives "login ok code uid/name", or "null" in the last place when no user is passed;
            // a user with empty fields gives a bare "/".
            events.add("login " + ok + " " + code + " " + (user == null ? null : user.getUid() + "/" + user.getName()));
        }
    };
    private final OperateCenter.OnRechargeFinishedListener onPaid = new OperateCenter.OnRechargeFinishedListener() {
        public void onRechargeFinished(boolean ok, int code, String msg) {
            events.add("paid " + ok + " " + code);
        }
    };

    @Before
    public void start() {
        StubServer.ensureRunning();
        // Reset clears the stub's sessions and overrides so each test starts from the same
        // platform state.
        StubServer.admin("reset");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        center = OperateCenter.getInstance();
        center.setConfig(new OperateCenterConfig.Builder(game).build());
    }

    @After
    public void signOff() {
        // The singleton outlives a test, so the current account is cleared and the center
        // destroyed to keep one test's state out of the next.
        AccountManager.clearCurrentAccount();
        center.destroy();
    }

    private void init() {
        center.init(game, new OperateCenter.OnInitGloabListener() {
            public void onSwitchUserAccountFinished(User user) {
                events.add("switched " + user.getUid());
            }

            public void onUserAccountLogout(boolean out, int code) {
                events.add("logout " + out + " " + code);
            }

            public void onInitFinished(boolean ok, User user) {
                // The line is built from user fields, so init is expected to pass a user even
                // without a session; in that case it reads "init false /".
                events.add("init " + ok + " " + user.getUid() + "/" + user.getName());
            }
        });
    }

    private String awaitEvent(final String prefix) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return last(prefix) != null;
            }
        });
        return last(prefix);
    }

    private String last(String prefix) {
        // Example: with "login false 21 /" followed by "login true 16 7/p", last("login") returns
        // the second; no match gives null.
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).startsWith(prefix)) return events.get(i);
        return null;
    }

    /** A session made at the platform and stored on the device, as a previous run would leave it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> storedSession(String user) {
        // The admin reply is parsed as a JSON object; its uid, state and code strings are copied
        // into the "device" preferences with the user name, and commit makes them readable before
        // init starts.
        Map<String, Object> s = (Map<String, Object>) Json.parse(StubServer.admin("platform-session?user=" + user));
        game.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("UID", (String) s.get("uid"))
                .putString("state", (String) s.get("state")).putString("code", (String) s.get("code"))
                .putString("USER_NAME", user).commit();
        return s;
    }

    private void initWithConfig() throws Exception {
        init();
        awaitEvent("init");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The union id only changes once the game config from the stub has been applied,
                // so this waits past the init event for that config.
                return "union40027".equals(SdkEnvironment.getInstance().getGameInfo().getGameUnion());
            }
        });
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) != -1; ) b.write(buf, 0, n);
        if (in != null) in.close();
        return b.toByteArray();
    }

    /** Plays the browser: the login page LoginActivity loads, the form post, the callback page and its script. */
    private LoginActivity signInOnPage(String user, String password) throws Exception {
        // login starts its page asynchronously, so this waits until an activity has been started
        // before taking its intent.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(FtnnRes.RId("webview_browser"));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://ptlogin.example/oauth2"));

        String form = http(url, null, null);
        String[] location = new String[1];
        // Posts the form back with its hidden req field and the credentials URL-encoded;
        // location[0] is read afterwards as the callback address.
        http(find("action=\"([^\"]+)\"", form), "req=" + find("name=\"req\" value=\"([^\"]+)\"", form) + "&username="
                + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"), location);
        String callback = location[0];
        String body = find("<body>(.*)</body>", http(callback, null, null));

        // Nothing renders pages here, so the WebViewClient callbacks and the JavaScript bridge
        // named LoginNativeInterface are called by hand with the callback page's body.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, callback, null);
        client.onPageFinished(web, callback);
        ((LoginUrlHandler) shadowOf(web).getJavascriptInterface("LoginNativeInterface")).parseLoginResponse(body);
        assertTrue(page.isFinishing());
        return page;
    }

    private String uidOf(String user) {
        // Example: a state containing "player2":{"uid":"1234","active":true} gives "1234"; the
        // pattern stops at the first closing brace, so uid must sit inside the user's flat object.
        return find("\"" + user + "\":\\{[^}]*\"uid\":\"(\\d+)\"", StubServer.admin("state"));
    }

    @Test
    public void initLoadsConfigAndSignsInStoredAccount() throws Exception {
        Map<String, Object> s = storedSession("player1");
        init();
        center.login(game, onLogin); // before the init has finished
        // login called before init has finished is answered at once with code 21 and a user whose
        // uid and name are empty.
        assertEquals("login false 21 /", last("login"));
        assertEquals("init true " + s.get("uid") + "/player1", awaitEvent("init"));
        assertTrue(center.isLogin());
        await(new Callable<Boolean>() { // config handed on: statistics start posting
            public Boolean call() {
                return StubServer.admin("received?path=/openapi/collect.html").contains("APP_");
            }
        });
        assertEquals("client40027", SdkEnvironment.getInstance().getGameInfo().getClientId());
        assertTrue(overHttps("/openapi/game-conf.html"));
        assertTrue(overHttps("/openapi/collect.html"));
    }

    @Test
    public void loginThroughLoginPage() throws Exception {
        init();
        // With no stored session, init fails but still passes a user with empty uid and name.
        assertEquals("init false /", awaitEvent("init"));

        center.login(game, onLogin);
        signInOnPage("player2", "pass-two");
        // Code 16 marks a successful sign-in; the uid is looked up from the stub's own state
        // rather than assumed.
        assertEquals("login true 16 " + uidOf("player2") + "/player2", last("login"));
        assertFalse(center.getCurrentAccount().getState().isEmpty());
        // The session state must be non-empty and must not appear inside any captured log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(center.getCurrentAccount().getState()));

        events.clear();
        center.login(game, onLogin); // already signed in: answered at once
        assertEquals("login true 16 " + uidOf("player2") + "/player2", last("login"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginThroughGameCentreApp() throws Exception {
        init();
        awaitEvent("init");
        // Set up before login, which here asks the game-centre app for a result instead of loading
        // the web page.
        UserCenterTest.gameCentre(game, "com.m4399.gamecenter.action.OAUTH");
        center.login(game, onLogin);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivity() != null;
            }
        });
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter", asked.getPackage());
        Map<String, Object> s = (Map<String, Object>) Json.parse(StubServer.admin("platform-session?user=player2"));
        // Answers the request as the app would, with the uid and refresh token of a fresh stub
        // session for player2 and an account type.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("uid", (String) s.get("uid"))
                .putExtra("refresh_token", (String) s.get("refresh_token")).putExtra("account_type", "4399"));
        assertEquals("login true 16 " + uidOf("player2") + "/player2", awaitEvent("login"));
        assertTrue(overHttps("/openapi/oauth-getInfoByRefresh.html"));
    }

    @Test
    public void switchAccountThenLogout() throws Exception {
        storedSession("player1");
        init();
        awaitEvent("init true");

        center.switchAccount(game, onLogin);
        signInOnPage("player2", "pass-two");
        assertEquals("login true 16 " + uidOf("player2") + "/player2", last("login"));

        center.logout();
        // Logout reports true with code 32, and the stub state then shows player2 as inactive.
        assertEquals("logout true 32", awaitEvent("logout"));
        assertFalse(center.isLogin());
        assertTrue(StubServer.admin("state").matches("(?s).*\"username\":\"player2\"[^}]*\"active\":false.*"));
    }

    @Test
    public void cachedAccountsAndServer() throws Exception {
        init();
        awaitEvent("init");
        center.login(game, onLogin);
        signInOnPage("player1", "pass-one");
        // After one page sign-in the cache holds exactly that user name.
        assertArrayEquals(new String[] {"player1"}, center.getCacheAccounts());
        assertEquals(uidOf("player1"), center.getCurrentAccount().getUid());

        center.setServer("s7");
        assertTrue(SdkEnvironment.getInstance().getJsonWithUid().contains("\"SERVER_SERIAL\":\"s7\""));
        assertTrue(center.removeCacheAccount("player1"));
        // Removing the only cached account leaves null, not an empty array.
        assertNull(center.getCacheAccounts());
        center.logout(); // the user changes: the device data follows
        // Checked before awaiting the logout event, so the reset happens within logout() itself.
        assertTrue(SdkEnvironment.getInstance().getJsonWithUid().contains("\"SERVER_SERIAL\":\"0\""));
        awaitEvent("logout");
    }

    @Test
    public void rechargeOpensPayPageAndReportsItsResult() throws Exception {
        storedSession("player1");
        initWithConfig();
        center.recharge(game, 6, "60 gold coins", "order-001", onPaid);
        SdkEnvironment.getInstance().setUserInfo(SdkEnvironment.getInstance().getUserInfo().copy()); // a silent re-login ends meanwhile
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivity() != null;
            }
        });
        // The stub's record of the pay request must carry the order mark and subject passed to
        // recharge.
        String sent = StubServer.admin("received?path=/openapi/pay.html");
        assertTrue(sent, sent.contains("\"mark\":\"order-001\"") && sent.contains("\"subject\":\"60 gold coins\""));
        assertTrue(overHttps("/openapi/pay.html"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), intent.getComponent().getClassName());

        Robolectric.buildActivity(RechargeActivity.class, intent).setup().get().finish(); // the player leaves the pay page
        // Closing the pay page without paying reports failure with code 6001.
        assertEquals("paid false 6001", awaitEvent("paid"));
    }

    @Test
    public void configWithoutResultFailsRechargePlainly() throws Exception {
        // The stub answers game-conf bare before init; init still succeeds, but recharge then
        // fails with code 66.
        StubServer.admin("platform-bare?path=/openapi/game-conf.html");
        storedSession("player1");
        init();
        assertTrue(awaitEvent("init").startsWith("init true"));
        center.recharge(game, 6, "60 gold coins", "order-002", onPaid);
        assertEquals("paid false 66", awaitEvent("paid"));
    }

    @Test
    public void payTokenWithoutResultFailsRechargePlainly() throws Exception {
        // Here only the pay request is answered bare, after a full config, and the failure code is
        // 100 instead.
        StubServer.admin("platform-bare?path=/openapi/pay.html");
        storedSession("player1");
        initWithConfig();
        center.recharge(game, 6, "60 gold coins", "order-003", onPaid);
        assertEquals("paid false 100", awaitEvent("paid"));
    }

    @Test
    public void checkDownloadPatchAndInstallUpdate() throws Exception {
        // The stub offers version 2.0 (code 2) of 300000 bytes, which the next line downloads
        // whole as the target apk.
        StubServer.admin("platform-upgrade?version=2.0&versioncode=2&size=300000");
        initWithConfig();
        byte[] newApk = bytes(new URL("http://m.sdkapi.example/openapi/download/game.apk").openStream());
        byte[] oldApk = Arrays.copyOf(newApk, 250000); // the installed apk the patch is made against
        // The base is the first 250000 bytes with one bit flipped, so it differs from the target
        // in both length and content and a patch is needed to go between them.
        oldApk[7] ^= 1;
        File installed = new File(game.getFilesDir(), "base.apk");
        FileOutputStream out = new FileOutputStream(installed);
        out.write(oldApk);
        out.close();
        // Points the package's sourceDir at that file so it is what the SDK sees as the installed
        // apk.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.sourceDir = installed.getPath();
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(oldApk, newApk, patch);
        // The bsdiff patch is registered with the stub under the installed file's MD5, Base64
        // encoded for the admin call.
        StubServer.admin("platform-patch?base_md5=" + Md5Utils.md5(installed), Base64.getEncoder().encodeToString(patch.toByteArray()));

        // A one-element array lets the anonymous listener hand its result back to the test.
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
        assertEquals(UpgradeInfo.APK_CHECK_NEED_UPDATE, info[0].getResultCode());
        assertEquals(UpgradeInfo.UPGRADE_TYPE_PATCH, info[0].getUpgradeType());

        center.doDownload(game, new OperateCenter.OnDownloadListener() {
            public void onDownloadFail(int reason, String msg) {
                events.add("download failed " + reason);
            }

            public void onDownloadProgress(long current, long total) {
                events.add("progress " + current + "/" + total);
            }

            public void onDownloadStart() {
            }

            public void onDownloadSuccess() {
                events.add("downloaded");
            }
        });
        // The prefix "download" matches both "downloaded" and "download failed …", so this fails
        // if the download failed.
        assertEquals("downloaded", awaitEvent("download"));
        // Final progress equals the patch size on both sides, so only the patch, not the full apk,
        // was fetched.
        assertEquals("progress " + patch.size() + "/" + patch.size(), last("progress"));

        center.doInstall(game);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the install intent points at must equal the target apk byte for byte, which
        // shows the patch was applied to the installed base.
        assertArrayEquals(newApk, bytes(new FileInputStream(install.getData().getPath())));
    }

    @Test
    public void quitDialogAnswersQuitOrForum() throws Exception {
        initWithConfig();
        OperateCenter.OnQuitGameListener onQuit = new OperateCenter.OnQuitGameListener() {
            public void onQuitGame(boolean quit) {
                events.add("quit " + quit);
            }
        };
        center.shouldQuitGame(game, onQuit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(FtnnRes.RId("btn_dialog_quit_game")).performClick();
        assertEquals("quit true", last("quit"));

        center.shouldQuitGame(game, onQuit);
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_go_gamecircle")).performClick();
        assertEquals("quit false", last("quit"));
        // Without the game-centre app the forum button opens CustomWebActivity on the game store
        // address; once gameCentre is set up, the same button targets the app's package instead.
        Intent forum = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals("http://m.gameapi.example/openapi/gamestore.html", forum.getStringExtra("custom.web.url"));

        UserCenterTest.gameCentre(game, "com.m4399.gamecenter.action.FORUMS_DETAILS");
        center.shouldQuitGame(game, onQuit);
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_go_gamecircle")).performClick();
        assertEquals("com.m4399.gamecenter", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
    }
}
