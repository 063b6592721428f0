/*
 * Covers the user centre screen: the player header and balance, switching accounts through the
 * game-centre app, logout, the message list, the store page, complaints, and the account pages for
 * binding a phone and changing a password. Each test resets the stub server. signIn then stores a
 * session in shared preferences and lets init sign in with it, and openCentre asks ControlHub for
 * the user centre and builds the UserCenterActivity it started. WebView pages are not rendered, so
 * the tests fetch or post page URLs themselves through http and report the outcome back to the
 * app's WebView client or JavaScript interface. Callbacks are recorded as text in the static
 * events list.
 */
package cn.m4399.operate;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import cn.m4399.operate.control.accountcenter.*;
import cn.m4399.operate.control.core.ControlHub;
import cn.m4399.operate.support.PersonalMessageCenter;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import stubserver.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = UserCenterTest.PostingWebView.class)
public class UserCenterTest {
    /** Records what the app posts to a WebView (the stock shadow drops postUrl). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These hold only the last post. They are static and never cleared in begin, so a test
         * must post before reading them.
         */
        static String url, body;

        @Implementation
        protected void postUrl(String u, byte[] data) { url = u; body = new String(data); }
    }

    /**
     * Static so the static helpers and lambdas can reach them. events is cleared in begin because
     * the list outlives each test.
     */
    static Activity game;
    static final List<String> events = new ArrayList<>();

    @Before
    public void begin() {
        StubServer.ensureRunning();
        StubServer.admin("reset");
        events.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(game).build());
    }

    @After
    public void end() {
        AccountManager.clearCurrentAccount();
        OperateCenter.getInstance().destroy();
    }

    /** A session of a previous run left on the device, signed in again by init. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> signIn(String user, String type) throws Exception {
        // The stub creates a session for the user and returns its uid, state and code. Other tests
        // also read refresh_token from this reply.
        Map<String, Object> s = (Map<String, Object>) Json.parse(StubServer.admin("platform-session?user=" + user));
        // These keys form the saved session that init picks up. commit writes synchronously, so
        // the values are stored before init is called.
        game.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("UID", (String) s.get("uid"))
                .putString("state", (String) s.get("state")).putString("code", (String) s.get("code"))
                .putString("USER_NAME", user).putString("account_type", type).commit();
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGloabListener() {
            public void onSwitchUserAccountFinished(User u) { events.add("switched " + u.getUid()); }
            public void onUserAccountLogout(boolean out, int code) { events.add("logout " + out + " " + code); }
            public void onInitFinished(boolean ok, User u) { events.add("init " + ok); }
        });
        // Init must succeed, or the test stops here with the mismatching event.
        assertEquals("init true", awaitEvent("init"));
        await(() -> "union40027".equals(SdkEnvironment.getInstance().getGameInfo().getGameUnion()));
        return s;
    }

    /**
     * Waits for any event with the prefix, then returns the most recent one, because the reduce
     * step keeps the last match.
     */
    static String awaitEvent(String prefix) throws Exception {
        await(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        return events.stream().filter(e -> e.startsWith(prefix)).reduce((a, b) -> b).get();
    }

    /**
     * getNextStartedActivity consumes the intent. The activity is then built from that same
     * intent, so it receives the extras the app sent.
     */
    static <T extends Activity> T started(ContextWrapper from, Class<T> type) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    /**
     * The return type is inferred from the caller. Asking for the wrong view class fails with
     * ClassCastException.
     */
    static <T extends View> T view(Activity a, String id) { return a.findViewById(FtnnRes.RId(id)); }

    /**
     * Depth-first text of the visible TextViews, each followed by a space. A bar holding visible
     * "Balance" and "12" gives "Balance 12 ". Hidden TextViews and views that are neither TextView
     * nor ViewGroup add nothing.
     */
    static String texts(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Installs the game-centre app as the one app that takes the action. */
    static void gameCentre(Context c, String action) throws Exception {
        ComponentName app = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Main");
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(app);
        // Registering the activity and a filter for the action is what lets the package manager
        // resolve that action to this app.
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(app, new IntentFilter(action));
    }

    /**
     * Returns the UserCenterActivity started from game, failing if any other activity was started
     * first.
     */
    private UserCenterActivity openCentre() throws Exception { ControlHub.openUserCenter(game); return started(game, UserCenterActivity.class); }

    /**
     * The browser view is added only when a page opens, so this waits for it to exist.
     */
    private WebView page(UserCenterActivity uc) throws Exception { await(() -> view(uc, "webview_browser") != null); return view(uc, "webview_browser"); }

    @Test
    public void headerShowsPlayerAndBalanceAndSwitchesThroughGameCentre() throws Exception {
        // The account type is qq, which the header must show as the qq icon.
        StubServer.admin("platform-account?user=qqfan&password=pass-q&nick=Fan&type=qq");
        Map<String, Object> s = signIn("qqfan", "qq");
        // Gives this uid a balance of 12, which the inquiry bar must show once it has loaded.
        StubServer.admin("youbi?uid=" + s.get("uid") + "&amount=12");
        UserCenterActivity uc = openCentre();
        await(() -> texts(view(uc, "inquiry_bar")).contains("12"));
        assertEquals("Fan", ((TextView) view(uc, "userinfo_nickname")).getText().toString());
        assertTrue(((TextView) view(uc, "userinfo_username")).getText().toString().endsWith("qqfan"));
        assertEquals(FtnnRes.RDrawable("m4399_ope_account_type_qq"), shadowOf(((ImageView) view(uc, "userinfo_account_type")).getDrawable()).getCreatedFromResId());

        // With the game-centre app present, the switch button asks that app for a result instead
        // of offering its download page.
        gameCentre(game, "com.m4399.gamecenter.action.SWITCH_USER");
        view(uc, "userinfo_switch_user").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(uc).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter", asked.intent.getPackage());
        assertEquals(s.get("uid"), asked.intent.getStringExtra("uid"));
        @SuppressWarnings("unchecked")
        Map<String, Object> other = (Map<String, Object>) Json.parse(StubServer.admin("platform-session?user=player2"));
        // Answers as the game-centre app would, handing back player2's uid, refresh token and
        // account type.
        shadowOf(uc).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("uid", (String) other.get("uid"))
                .putExtra("refresh_token", (String) other.get("refresh_token")).putExtra("account_type", "4399"));
        assertEquals("switched " + other.get("uid"), awaitEvent("switched"));
        // The header refreshes to the new player's nickname after the switch.
        await(() -> "Player Two".equals(((TextView) view(uc, "userinfo_nickname")).getText().toString()));
    }

    @Test
    public void logoutRowEndsSessionAndTellsGame() throws Exception {
        signIn("player1", "4399");
        UserCenterActivity uc = openCentre();
        ((ListView) view(uc, "usercenter_action_list_view_complaints_center")).performItemClick(null, 0, 0);
        // The right button of the confirmation dialog confirms the logout.
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_right")).performClick();
        assertTrue(uc.isFinishing());
        // The game is told it was logged out, with code 32.
        assertEquals("logout true 32", awaitEvent("logout"));
        assertFalse(OperateCenter.getInstance().isLogin());
        // (?s) lets . span newlines, and [^}]* keeps username and active inside the same JSON
        // object.
        assertTrue(StubServer.admin("state").matches("(?s).*\"username\":\"player1\"[^}]*\"active\":false.*"));
    }

    @Test
    public void informationCentreShowsMessagesAndMarksThemRead() throws Exception {
        signIn("player1", "4399");
        StubServer.admin("platform-message?user=player1&text=" + enc("Your gift is on its way"));
        UserCenterActivity uc = openCentre();
        ListView info = view(uc, "usercenter_action_list_view_information_center");
        // A red-dot resource id in item 0's image marks unread messages.
        await(() -> Integer.valueOf(FtnnRes.RDrawable("m4399_ope_sign_red_dot")).equals(((Map<?, ?>) info.getAdapter().getItem(0)).get("imageview")));
        info.performItemClick(null, 0, 0);
        // The test fetches the URL the page was given, because the WebView does not load it.
        String list = http(shadowOf(page(uc)).getLastLoadedUrl(), null, null);
        assertTrue(list, list.contains("Your gift is on its way"));
        // Opening the list clears the dot, and the stub records the message as read.
        assertEquals(0, ((Map<?, ?>) info.getAdapter().getItem(0)).get("imageview"));
        assertTrue(StubServer.admin("state").contains("\"read\":true"));
        assertTrue(overHttps("/openapi/complaint-newInformation.html"));
    }

    @Test
    public void closedCentreHearsNoMoreMessages() throws Exception {
        signIn("player1", "4399");
        // Built directly rather than through openCentre, so it can be taken through its lifecycle
        // by hand.
        ActivityController<UserCenterActivity> c = Robolectric.buildActivity(UserCenterActivity.class).setup();
        ListView info = view(c.get(), "usercenter_action_list_view_information_center");
        // Destroyed before the message arrives, so the list must not update when the refresh
        // finishes.
        c.pause().stop().destroy();
        StubServer.admin("platform-message?user=player1&text=Hi");
        PersonalMessageCenter.getInstance().refreshMessages(); // as the float assistant does when shown
        await(() -> SdkEnvironment.getInstance().isPersonalMessageUpdated());
        assertNotEquals(FtnnRes.RDrawable("m4399_ope_sign_red_dot"), ((Map<?, ?>) info.getAdapter().getItem(0)).get("imageview"));
    }

    @Test
    public void storePageOfferedBySwitchClosesThenBackLeaves() throws Exception {
        signIn("player1", "4399");
        UserCenterActivity uc = openCentre();
        view(uc, "userinfo_switch_user").performClick(); // no game-centre app: its download page is offered
        // Accepts the offer, which opens the game-centre download page inside the centre.
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_right")).performClick();
        page(uc);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        uc.onKeyDown(KeyEvent.KEYCODE_BACK, back); // closes the page
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view(uc, "webview_browser"));
        assertFalse(uc.isFinishing());
        // With no page open, the same key finishes the activity.
        uc.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(uc.isFinishing());
    }

    @Test
    public void complaintIsPostedWithDeviceAndStateAndClosesOnCommit() throws Exception {
        signIn("player1", "4399");
        UserCenterActivity uc = openCentre();
        ((ListView) view(uc, "usercenter_action_list_view_account_center")).performItemClick(null, 0, 0);
        WebView web = page(uc);
        // The complaint form is opened by a POST, captured by PostingWebView.
        assertEquals("https://m.gamesdk.example/openapi/complaint-add.html", PostingWebView.url);
        String form = http(PostingWebView.url, PostingWebView.body, null);
        // Submits the form's state and device fields. &amp; is undone last so an escaped
        // "&amp;quot;" does not become a quote.
        String answer = http(find("action=\"([^\"]+)\"", form), "state=" + find("name=\"state\" value=\"([^\"]+)\"", form)
                + "&device=" + enc(find("name=\"device\" value=\"([^\"]+)\"", form).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"))
                + "&content=" + enc("Lag on level 3"), null);
        // The reply calls the JavaScript bridge. Because the script does not run, the test calls
        // the registered interface itself.
        assertTrue(answer, answer.contains("window.CommitComplaintsSuccess.onCommitSuccess()"));
        ((ComplaintsJSHandler) shadowOf(web).getJavascriptInterface("CommitComplaintsSuccess")).onCommitSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view(uc, "webview_browser"));
        String state = StubServer.admin("state");
        // The stub stored the complaint under the signed-in user's uid and this device's model.
        assertTrue(state, state.contains("\"username\":\"player1\",\"uid\":\"" + SdkEnvironment.getInstance().getUserInfo().getUid()
                + "\",\"device_model\":\"" + Build.MODEL));
    }

    /** Plays the browser on an account page: the form, its post, and the page the app is told of. */
    private void submitAccountPage(WebView web, String fields) throws Exception {
        // location is a one-element array that http fills in. Its value is later passed to
        // onPageFinished as the finished page's URL.
        String url = shadowOf(web).getLastLoadedUrl(), form = http(url, null, null), location[] = new String[1];
        assertTrue(url, url.contains("ticket="));
        http(find("action=\"([^\"]+)\"", form), "ticket=" + find("name=\"ticket\" value=\"([^\"]+)\"", form) + fields, location);
        assertTrue(http(url, null, null).contains("expired")); // each page URL serves once
        // Reports the finished page to the app's WebView client, as a browser would after the form
        // post.
        shadowOf(web).getWebViewClient().onPageFinished(web, location[0]);
    }

    @Test
    public void bindPhoneRefreshesUserAndChangePasswordLogsOut() throws Exception {
        signIn("player1", "4399");
        UserCenterActivity uc = openCentre();
        ListView account = view(uc, "usercenter_action_list_view_account_center");
        // Item 1 of the account list opens the phone binding page.
        account.performItemClick(null, 1, 1);
        submitAccountPage(page(uc), "&phone=13800138000");
        // The item's subtitle updates to the bound number once the user data is refreshed.
        await(() -> "13800138000".equals(((Map<?, ?>) account.getAdapter().getItem(1)).get("subTitle")));
        assertTrue(StubServer.admin("state").contains("\"phone\":\"13800138000\""));

        // Item 2 opens the password page. Confirming the dialog that follows logs out with code 32
        // and closes the centre.
        account.performItemClick(null, 2, 2);
        submitAccountPage(page(uc), "&password=pass-one&new_password=pass-new");
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_right")).performClick();
        assertEquals("logout true 32", awaitEvent("logout"));
        assertTrue(uc.isFinishing());
    }
}
