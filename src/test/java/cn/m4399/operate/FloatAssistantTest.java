/*
 * Robolectric tests of the floating assistant the SDK adds as a window after sign-in: where it
 * appears, how its panel items react, its red dot, and how a drag is remembered across hide and
 * show. Setup and sign-in come from UserCenterTest, and the stub server's platform config turns
 * the pop window on. The helpers find the assistant among the window manager's views, open its
 * panel and pick items by icon, waiting wherever the SDK works asynchronously.
 */
package cn.m4399.operate;

import android.app.Application;
import android.content.Context;
import android.os.*;
import android.view.*;
import android.webkit.WebView;

import cn.m4399.operate.control.core.ControlHub;
import cn.m4399.operate.ui.activity.*;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import stubserver.StubServer;

import static cn.m4399.operate.UserCenterTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloatAssistantTest {
    private final UserCenterTest base = new UserCenterTest();

    @Before
    public void begin() throws Exception {
        base.begin();
        StubServer.admin("platform-config", "{\"popwindow_config\":{\"switch_pop_window\":1}}");
    }

    @After
    public void end() { base.end(); }

    private static SDKPopContentView assistant() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Scans every view attached to Robolectric's window manager; null means the assistant is
        // not showing, which the tests use to check that it was removed.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (v instanceof SDKPopContentView) return (SDKPopContentView) v;
        return null;
    }

    private static SDKPopContentView shown() throws Exception {
        await(() -> assistant() != null);
        return assistant();
    }

    /** Taps the logo unless the panel is open, and returns the panel's item with the given icon. */
    private static View item(String icon) throws Exception {
        View logo = shown().findViewById(FtnnRes.RId("pop_window_logo"));
        // Waits for the click listener, since a click made before it is set would do nothing.
        await(logo::hasOnClickListeners);
        android.widget.PopupWindow open = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Clicks only when no popup is showing, so a second lookup reuses the open panel instead
        // of clicking the logo again.
        if (open == null || !open.isShowing()) logo.performClick();
        ViewGroup panel = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < panel.getChildCount(); i++) {
            View v = panel.getChildAt(i).findViewById(FtnnRes.RId("pop_window_view"));
            // Items are told apart by the drawable resource their background was created from,
            // compared with the id FtnnRes gives for the icon name.
            if (shadowOf(v.getBackground()).getCreatedFromResId() == FtnnRes.RDrawable(icon)) return v;
        }
        throw new AssertionError("no item " + icon);
    }

    private static WindowManager.LayoutParams at() throws Exception { return (WindowManager.LayoutParams) shown().getLayoutParams(); }

    @Test
    public void shownAfterLoginAtConfiguredSideAndHiddenOnClose() throws Exception {
        signIn("player1", "4399");
        assertEquals(0, at().x); // the configured side: left, half way down
        // A tolerance of 1 pixel allows for the half height being rounded.
        assertEquals(game.getResources().getDisplayMetrics().heightPixels / 2, at().y, 1);
        item("m4399_ope_pop_expand_close").performClick();
        assertNull(assistant());
        assertEquals(game.getString(FtnnRes.RString("m4399_ope_pop_close_toast")), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redDotOnNewMessagesAndItemsOpenTheirPages() throws Exception {
        StubServer.admin("platform-message?user=player1&text=Welcome");
        signIn("player1", "4399");
        // The red dot is a sibling inside the item's parent, not a child of the item.
        View count = item("m4399_ope_pop_expand_count"), dot = ((View) count.getParent()).findViewById(FtnnRes.RId("pop_window_view_sign_dot"));
        await(() -> dot.getVisibility() == View.VISIBLE);
        count.performClick();
        assertEquals(View.GONE, dot.getVisibility());
        started(game, UserCenterActivity.class);

        item("m4399_ope_pop_expand_game_circle").performClick();
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_right")).performClick(); // no game-centre app: get it
        CustomWebActivity store = started(RuntimeEnvironment.getApplication(), CustomWebActivity.class);
        String url = shadowOf((WebView) store.findViewById(FtnnRes.RId("webview_browser"))).getLastLoadedUrl();
        assertTrue(http(url, null, null).contains("Game store"));
    }

    @Test
    public void itemOpensTheGameCentreAppWithTheSession() throws Exception {
        signIn("player1", "4399");
        gameCentre(game, "com.m4399.gamecenter.action.FORUMS_DETAILS");
        item("m4399_ope_pop_expand_game_circle").performClick();
        android.content.Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter", open.getPackage());
        assertEquals(OperateCenter.getInstance().getCurrentAccount().getUid(), open.getStringExtra("uid"));
    }

    private static void touch(View v, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // Idling the main looper runs whatever the touch posted before the next event is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void draggedToTheRightAndRestoredThere() throws Exception {
        signIn("player1", "4399");
        SDKPopContentView logo = shown();
        int width = game.getResources().getDisplayMetrics().widthPixels, height = game.getResources().getDisplayMetrics().heightPixels;
        touch(logo, MotionEvent.ACTION_DOWN, 10, 10); // on the logo
        // Two moves give the view a drag path that ends close to the right edge at mid height
        // before the finger lifts.
        touch(logo, MotionEvent.ACTION_MOVE, width - 100, height / 2);
        touch(logo, MotionEvent.ACTION_MOVE, width - 50, height / 2);
        touch(logo, MotionEvent.ACTION_UP, width - 50, height / 2);
        int y = at().y;
        // Only the side is checked here; the y reached after the drag is kept to compare once the
        // assistant is shown again.
        assertTrue(at().x > width / 2);

        ControlHub.getInstance().hidePopWindow();
        assertNull(assistant());
        ControlHub.getInstance().show();
        // After hiding and showing again, x equals the full screen width and y is unchanged, so
        // the dragged side survives the round trip.
        assertEquals(width, at().x);
        assertEquals(y, at().y);
    }
}
