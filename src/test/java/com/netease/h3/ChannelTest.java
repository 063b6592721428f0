/*
 * Drives CakeMania's static SDK entry points against StubServer and checks the callbacks the game
 * would receive. ShadowGame replaces three static callback methods so that each call appends a
 * line to calls. Before each test the server and calls are reset; after it the current account is
 * cleared and OperateCenter is destroyed if it was configured. start optionally stores a
 * server-issued session in shared preferences, builds the game and waits until SDK init has logged
 * and the game config is loaded. Tests then call entry points, wait for entries in calls, and read
 * server state through admin requests.
 */
package com.netease.h3;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubserver.Json;
import stubserver.StubServer;
import testsupport.Steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.find;
import static testsupport.Steps.http;

/** The game's SDK calls from CakeMania's static entry points through the 4399 channel; native callbacks recorded by a shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChannelTest.ShadowGame.class)
public class ChannelTest {
    /**
     * Static because the shadow's static methods write to it; reset clears it, and entries keep
     * arrival order.
     */
    static final List<String> calls = new ArrayList<String>();
    private CakeMania game;

    @Implements(CakeMania.class)
    public static class ShadowGame extends ShadowActivity {
        @Implementation
        protected static void sdkCallbackLogin(String uid, String token, String deviceid, String channel, String payChannel,
                String platform, String appChannel, String udid, String sdkVersion, String cpid, String mac, String ip) {
            // Only uid, token and channel are recorded; the other arguments are dropped.
            calls.add("login " + uid + " " + token + " " + channel);
        }

        @Implementation
        protected static void sdkCallbackLogout(Boolean force) {
            calls.add("logout " + force);
        }

        @Implementation
        protected static void sdkCallbackOrderCheckDone(String oid, String bid, int status) {
            calls.add("order " + oid + " " + bid + " " + status);
        }
    }

    @Before
    public void reset() {
        StubServer.ensureRunning();
        StubServer.admin("reset");
        calls.clear();
    }

    @After
    public void signOff() {
        AccountManager.clearCurrentAccount();
        // The null check limits destroy to runs where the center was configured; after
        // exitViewStaysOrQuits the config is already null.
        if (OperateCenter.getInstance().getConfig() != null) OperateCenter.getInstance().destroy();
    }

    /** Starts the game (with a session stored by an earlier run when user is given) and waits for init and config. */
    private void start(String user) throws Exception {
        if (user != null) {
            // The server issues uid, state and code for the user; writing them into the "device"
            // preferences with USER_NAME looks like a session kept from an earlier run.
            Map<?, ?> s = (Map<?, ?>) Json.parse(StubServer.admin("platform-session?user=" + user));
            RuntimeEnvironment.getApplication().getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                    .putString("UID", (String) s.get("uid")).putString("state", (String) s.get("state"))
                    .putString("code", (String) s.get("code")).putString("USER_NAME", user).commit();
        }
        game = Robolectric.buildActivity(CakeMania.class).setup().get();
        // Ready means the "sdk test" tag has logged something and the game union read from config
        // is "union40027".
        await(() -> !ShadowLog.getLogsForTag("sdk test").isEmpty()
                && "union40027".equals(SdkEnvironment.getInstance().getGameInfo().getGameUnion()));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        Steps.await(done);
        // The extra idle runs main-looper work posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the queue and asserts it targets the given activity class.
     */
    private Intent nextStarted(Class<?> type) throws Exception {
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }


    @Test
    public void startInitsSdkAndRegistersTheGamesListeners() throws Exception {
        start(null);
        assertEquals("onfinishlogin:0", ShadowLog.getLogsForTag("sdk test").get(0).msg);
        // Reflection reads SdkBase's private listeners array on the SdkMgr instance; each
        // registered listener must be the game.
        java.lang.reflect.Field f = com.netease.ntunisdk.base.SdkBase.class.getDeclaredField("listeners");
        f.setAccessible(true);
        for (Object l : (Object[]) f.get(SdkMgr.getInst())) assertEquals(game, l);
        assertTrue(CakeMania.sdk_has_manager() && CakeMania.sdk_can_logout() && CakeMania.sdk_has_exit_view());
    }

    @Test
    public void loginOnThePageThenLogout() throws Exception {
        start(null);
        CakeMania.sdk_login();
        Intent intent = nextStarted(LoginActivity.class);
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(FtnnRes.RId("webview_browser"));
        // The login form is fetched from the URL the WebView loaded; its action and hidden req
        // value are pulled out with find and posted with player2's credentials, and http fills
        // location[0] with the next URL to open.
        String form = http(shadowOf(web).getLastLoadedUrl(), null, null);
        String[] location = new String[1];
        http(find("action=\"([^\"]+)\"", form), "req=" + find("name=\"req\" value=\"([^\"]+)\"", form)
                + "&username=player2&password=pass-two", location);
        String body = find("<body>(.*)</body>", http(location[0], null, null));
        // The page-finished call and the JavaScript interface call replay what the WebView would
        // do with the login reply body.
        shadowOf(web).getWebViewClient().onPageFinished(web, location[0]);
        ((LoginUrlHandler) shadowOf(web).getJavascriptInterface("LoginNativeInterface")).parseLoginResponse(body);
        await(() -> !calls.isEmpty());
        // player2's uid comes from server state, and the expected callback is "login <uid> <state>
        // m4399".
        String uid = find("\"player2\":\\{[^}]*\"uid\":\"(\\d+)\"", StubServer.admin("state"));
        String state = OperateCenter.getInstance().getCurrentAccount().getState();
        assertEquals("login " + uid + " " + state + " m4399", calls.get(0));

        CakeMania.sdk_logout();
        await(() -> calls.contains("logout false"));
        // (?s) lets the pattern span lines; the server must now list player2 with active false.
        assertTrue(StubServer.admin("state").matches("(?s).*\"username\":\"player2\"[^}]*\"active\":false.*"));
    }

    @Test
    public void managerOpensUserCentreAndFloatButtonShowsAndHides() throws Exception {
        // Turning on switch_pop_window in the platform config is what makes a float button
        // available.
        StubServer.admin("platform-config", "{\"popwindow_config\":{\"switch_pop_window\":1}}");
        start("player1");
        CakeMania.sdk_manage();
        nextStarted(UserCenterActivity.class);

        CakeMania.sdk_login(); // signed in at start: answered at once, and the assistant gets the game's window
        await(() -> !calls.isEmpty());
        WindowManager wm = (WindowManager) game.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        CakeMania.sdk_set_float_btn_visible(true);
        assertTrue(popShown(wm));
        CakeMania.sdk_set_float_btn_visible(false);
        assertFalse(popShown(wm));
    }

    private static boolean popShown(WindowManager wm) {
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow window manager lists added views; the float button counts as shown when one
        // of them is an SDKPopContentView.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (v instanceof SDKPopContentView) return true;
        return false;
    }

    @Test
    public void checkOrderPaysOnRechargePageAndAnswersItsStatus() throws Exception {
        start("player1");
        CakeMania.sdk_reg_product("gold100", "100 gold", 10f, 10);
        CakeMania.sdk_check_order("gold100", "order-1", "cb", "");
        RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class, nextStarted(RechargeActivity.class)).setup().get();
        String sent = StubServer.admin("received?path=/openapi/pay.html");
        // The server must have received the order's mark, the product name as subject, and 10 as
        // pay_money.
        assertTrue(sent, sent.contains("\"mark\":\"order-1\"") && sent.contains("\"subject\":\"100 gold\"") && sent.contains("\"pay_money\":\"10\""));
        page.finish(); // the player leaves without paying
        // The three orders give three statuses: 3 when the page is left unpaid, 2 when type 76 is
        // paid, and 1 when type 72 is still processing.
        await(() -> calls.contains("order order-1 gold100 3"));

        payOnWebPage("order-2", 76, true);
        await(() -> calls.contains("order order-2 gold100 2"));

        payOnWebPage("order-3", 72, false); // a card the server still processes
        await(() -> calls.contains("order order-3 gold100 1"));
    }

    /** Checks the order and pays by the given type on the recharge page, then plays its web page. */
    private void payOnWebPage(String orderId, int type, boolean paid) throws Exception {
        CakeMania.sdk_check_order("gold100", orderId, "cb", "");
        RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class, nextStarted(RechargeActivity.class)).setup().get();
        // The page may open on the last used type rather than the type list (id 67), so back
        // returns it to the list first.
        if (page.getCurrentId() != 67) page.onBackPressed(); // opened on the last pay type: back to the list
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) page.findViewById(FtnnRes.RId("payment_gridview"));
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((PayIco) grid.getAdapter().getItem(i)).payTypeIds.contains(type)) grid.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        // Only card types show a serial field; both serial and password get a 16-digit value.
        if (page.findViewById(FtnnRes.RId("serial")) != null) {
            ((TextView) page.findViewById(FtnnRes.RId("serial"))).setText("1234567890123456");
            ((TextView) page.findViewById(FtnnRes.RId("passwd"))).setText("1234567890123456");
        }
        page.findViewById(FtnnRes.RId("goto_pay")).performClick();
        // browseToResult is passed "paid" for a paid run and null otherwise.
        Steps.browseToResult(page, paid ? "paid" : null);
    }

    @Test
    public void exitViewStaysOrQuits() throws Exception {
        start(null);
        CakeMania.try_exit_game();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The stay button must close the dialog and leave the game running.
        dialog.findViewById(FtnnRes.RId("btn_dialog_go_gamecircle")).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());

        CakeMania.try_exit_game();
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_quit_game")).performClick();
        assertTrue(game.isFinishing());
        assertNull(OperateCenter.getInstance().getConfig()); // exit ended the SDK: a fresh center
    }

    @Test
    public void uploadUserInfoSetsServerAndReportsLogin() throws Exception {
        // Device id and key are fetched from the server's /device endpoint for channel m4399 and
        // stored where the SDK reads them.
        Map<?, ?> device = (Map<?, ?>) Json.parse(http("http://127.0.0.1:8088/device?channel=m4399", null, null));
        RuntimeEnvironment.getApplication().getSharedPreferences("NtUniSdk_SP", Context.MODE_PRIVATE).edit() // an earlier run's
                .putString("NtUniSdkDeviceId_key", (String) device.get("device_id"))
                .putString("NtUniSdkDeviceKey_key", (String) device.get("device_key")).commit();
        start(null);
        SdkMgr.getInst().setPropInt("RETRIEVE_USER", 1); // the report is on in a game that sets it
        CakeMania.upload_user_info("10086", "Alice", "7", "1", "s1");
        // Uploading user info puts the server, s1, into the SDK's uid JSON as SERVER_SERIAL.
        assertTrue(SdkEnvironment.getInstance().getJsonWithUid().contains("\"SERVER_SERIAL\":\"s1\""));
        // The report is sent in the background, so wait until the server state holds the aid,
        // nickname and grade record.
        await(() -> StubServer.admin("state").contains("{\"aid\":\"10086\",\"nickname\":\"Alice\",\"grade\":\"7\"}"));
    }
}
