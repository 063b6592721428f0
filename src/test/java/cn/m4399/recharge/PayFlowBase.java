/*
 * Shared steps for Robolectric tests of the recharge pay flow, which subclasses call in a fixed
 * order. Before each test, StubServer is started and reset, the static primary SMS code is
 * cleared, and a plain host Activity is built. pay (or newCenter plus init) creates settings and a
 * RechargeCenter. payOnly then submits an order and waits for the RechargeActivity the center
 * starts, building it into page and pageController. The view, tap, type and assertResult helpers
 * all read page, so they only work after payOnly. Listener answers collect in results, and await
 * drives the main looper while background work finishes.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Shared steps of the pay flow tests: the stand-in, RechargeCenter.pay as RechargeHelper calls it, taps and waits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class PayFlowBase {
    /**
     * Host activity that is handed to RechargeCenter and whose queue of started activities payOnly
     * reads.
     */
    protected Activity game;
    protected RechargeCenter center;
    protected RechargeActivity page;
    protected ActivityController<RechargeActivity> pageController;
    /**
     * Each entry is {success, code, description} from one listener call, in arrival order;
     * assertResult reads only the first, so tests that pay again clear it first.
     */
    protected final List<Object[]> results = new ArrayList<Object[]>();

    @Before
    public void startStubServer() {
        // Each test starts against a freshly reset server; primarySmsCode is static, so without
        // the reset one test's value would leak into the next.
        StubServer.ensureRunning();
        StubServer.admin("reset");
        PayKeyCodes.primarySmsCode = -1;
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected RechargeCenter newCenter(int primarySms) {
        new RechargeSettings.Builder().setGameUnion("u1").setGameName("Cake").setPrimarySms(primarySms)
                .setGameCurrency("gem", 10).create();
        // The center is kept in the field so payOnly and tests can use it after init.
        return center = new RechargeCenter(game);
    }

    /** Config given as RechargeHelper gives it, then pay. */
    protected void pay(int primarySms, String je) throws Exception {
        // The pay config is whatever StubServer's admin "paycon" returns, so tests that rewrite it
        // there change what later pays see.
        newCenter(primarySms).init(new JSONObject(StubServer.admin("paycon")));
        payOnly(je);
    }

    protected void payOnly(String je) {
        HashMap<String, String> order = new HashMap<String, String>();
        order.put("token", "tk");
        order.put("uid", "42");
        order.put("uname", "player");
        order.put("server", "s1");
        // nanoTime gives each order in a test its own mark, for example when payOnly runs several
        // times in one test.
        order.put("mark", "m" + System.nanoTime());
        order.put("subject", "gems");
        order.put("je", je);
        order.put("jelock", "1");
        order.put("device_info", "{}");
        center.pay(game, order, new RechargeCenter.OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean success, int code, String description) {
                results.add(new Object[] {success, code, description});
            }
        });
        // The start may come later from another thread, so wait with peek, which leaves the intent
        // queued; getNextStartedActivity below then removes it.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent started = shadowOf(game).getNextStartedActivity();
        // Building from the started intent gives the page the order extras; setup runs create,
        // start and resume.
        page = (pageController = Robolectric.buildActivity(RechargeActivity.class, started).setup()).get();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition, and while it is false idles the main looper and sleeps 10 ms so
     * background threads can progress; fails after about 1500 rounds (roughly 15 s). The last idle
     * flushes work posted just as the condition came true.
     */
    protected static void await(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 1500) fail("timed out");
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        idle();
    }

    /**
     * Clicks the first grid item whose PayIco lists the given pay type id, passing its position as
     * both position and row id; fails when no item lists it.
     */
    protected void tapType(int id) {
        GridView grid = view("payment_gridview");
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((PayIco) grid.getAdapter().getItem(i)).payTypeIds.contains(id)) {
                grid.performItemClick(null, i, i);
                idle();
                return;
            }
        fail("no pay type " + id);
    }

    /** Taps the button of the grid's item at the given place (banks, card types). */
    protected void tapItem(String grid, int index) {
        ((GridView) view(grid)).getChildAt(index).findViewById(FtnnRes.RId("rmd_item")).performClick();
        idle();
    }

    /** A comma-separated list of count numbers from first on by step, longer than its grid shows. */
    protected static String list(int first, int step, int count) {
        // For example, list(11, 1, 3) gives "11,12,13".
        StringBuilder s = new StringBuilder().append(first);
        for (int i = 1; i < count; i++) s.append(',').append(first + i * step);
        return s.toString();
    }

    /** Scrolls the grid to its end, then taps its last item and the one before it. */
    protected void tapLastTwoAfterScrolling(String name) {
        GridView grid = view(name);
        // Selecting the last position scrolls the grid; the idle lets it lay out before child
        // indices, which count only visible children, are used.
        grid.setSelection(grid.getCount() - 1);
        idle();
        tapItem(name, grid.getChildCount() - 1);
        tapItem(name, grid.getChildCount() - 2);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(String name) {
        return (T) page.findViewById(FtnnRes.RId(name));
    }

    protected void click(String name) {
        view(name).performClick();
        idle();
    }

    protected void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }

    /** Waits for the listener and checks the code it got and the result page's text. */
    protected void assertResult(boolean success, int code) {
        await(() -> !results.isEmpty());
        // Success and code are joined into one string, such as "true,9000", so one failure message
        // shows both.
        assertEquals(success + "," + code, results.get(0)[0] + "," + results.get(0)[1]);
        TextView shown = view("pay_result");
        // The result page must show the listener's description after the "[image] " prefix.
        assertEquals("[image] " + results.get(0)[2], shown.getText().toString());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String str(String name) {
        return FtnnRes.RStringStr(name);
    }
}
