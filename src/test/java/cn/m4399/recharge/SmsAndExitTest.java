/*
 * Tests SMS pay types and leaving the pay page, built on PayFlowBase. toWaitingPage registers type
 * 81 as a copy of type 79 and pays with it as the primary SMS type. It confirms the SMS was sent
 * with a broadcast and returns once the countdown page shows. The tests then advance the main
 * looper clock so the page's polls and timers run, and check what the listener got. label finds
 * dialog buttons and texts by searching their view trees.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.http;
import static testsupport.Steps.lastOrder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.recharge.ui.widget.SmsHintDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import sms.purchasesdk.cartoon.SMSPaycode;
import stubserver.StubServer;

public class SmsAndExitTest extends PayFlowBase {

    /** Pays by the primary SMS type up to its waiting page; gives the order. */
    private String toWaitingPage() throws Exception {
        // Clearing the last sent SMS means the await below sees only the message from this pay.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        JSONObject config = new JSONObject(StubServer.admin("paycon"));
        // The toString round trip copies type 79, so setting sdk_rank 11 on the copy leaves 79
        // itself unchanged.
        config.put("81", new JSONObject(config.getJSONObject("79").toString()).put("sdk_rank", 11));
        StubServer.admin("paycon", config.toString());
        pay(81, "10");
        tapType(81);
        click("goto_pay");
        click("goto_pay");
        await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        String order = lastOrder().getString("order");
        assertEquals("1069000000", sms.getDestinationAddress());
        // The SMS text is "CZ10#" followed by the order id the server recorded last.
        assertEquals("CZ10#" + order, sms.getText());
        // An ordered broadcast of "SENT_SMS_ACTION" carrying RESULT_OK is what tells the page the
        // SMS went out.
        page.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
        await(() -> view("left_time_text") != null);
        return order;
    }

    @Test
    public void primarySmsSendsTheOrderSmsThenTheTimerPollsUntilPaid() throws Exception {
        String order = toWaitingPage();
        StubServer.admin("pay?order=" + order + "&state=paid");
        // Each round moves the clock 1 s so the timer polls, sleeps 200 ms for the poll's reply
        // and runs what it posted; it stops at 20 rounds or at the first result.
        for (int i = 0; i < 20 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
            idle();
        }
        assertResult(true, 9000);
    }

    @Test
    public void leavingTheWaitingPageEndsItsCountDown() throws Exception {
        toWaitingPage();
        // Once the page is destroyed, 61 s of clock must bring no result from the countdown.
        pageController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // past the 60 s wait
        assertTrue(results.isEmpty());
    }

    @Test
    public void smsPurchaseHandsTheServersPaycodeToSmsPaycodeAndShowsItsAnswer() throws Exception {
        pay(84, "10");
        tapType(84);
        click("goto_pay");
        // Waits for a dialog with the "确 定" button, which must also show the paycode text from the
        // server.
        await(() -> ShadowDialog.getLatestDialog() != null && label(ShadowDialog.getLatestDialog(), "确 定") != null);
        assertTrue(label(ShadowDialog.getLatestDialog(), "30000800000010") != null);
        label(ShadowDialog.getLatestDialog(), "确 定").performClick();
        await(() -> label(ShadowDialog.getLatestDialog(), "支 付 失 败") != null);
        label(ShadowDialog.getLatestDialog(), "确 定").performClick();
        assertResult(false, 1110);
        // The description must be the text SMSPaycode gives for code 1110.
        assertEquals(SMSPaycode.getReason(1110), results.get(0)[2]);
    }

    @Test
    public void aScrolledSmsAmountGridTakesTheTap() throws Exception {
        JSONObject config = new JSONObject(StubServer.admin("paycon"));
        // Type 79 now allows 30 amounts, 11 to 40, which is more than its grid shows at once.
        config.getJSONObject("79").put("sdk_allow_money", list(11, 1, 30));
        newCenter(79).init(config);
        center.setSupportExcess(true);
        payOnly("10");
        tapType(79);
        tapLastTwoAfterScrolling("rmd_gridview");
        // After scrolling, 40 is the last amount and 39 the one before; the later tap, on 39, is
        // the one shown as the sum.
        assertEquals("39", ((TextView) view("sum")).getText().toString());
    }

    @Test
    public void failedPollsEndTheWaitingPageWithOneResult() throws Exception {
        toWaitingPage();
        // After this server change, 5 s of clock covers five polls; the extra 20 idle rounds give
        // a second, late result time to show before the count is checked.
        StubServer.admin("fail?ac=display");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // five polls out
        await(() -> !results.isEmpty());
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, results.size());
        assertResult(false, 7003);
    }

    /**
     * Depth-first search of the view tree for the first TextView, including subclasses such as
     * buttons, whose text equals the given text; returns null if none matches.
     */
    private static TextView label(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = label(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private static TextView label(Dialog d, String text) {
        return label(d.getWindow().getDecorView(), text);
    }

    @Test
    public void backOnFirstPayOffersPrimarySmsThenReportsCancelAndHelpLinkOpensHelpPage() throws Exception {
        // On the first pay, back does not leave: it shows SmsHintDialog, and tapping its pay
        // button switches the page to type 79 without reporting to the listener.
        pay(79, "10");
        page.onBackPressed();
        idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof SmsHintDialog && offer.isShowing());
        offer.findViewById(FtnnRes.RId("sms_hint_pay")).performClick();
        idle();
        assertEquals(79, page.getCurrentId());
        assertTrue(results.isEmpty());

        // On this pay, back finishes the page and reports code 6001.
        payOnly("10");
        page.onBackPressed();
        idle();
        assertTrue(page.isFinishing());
        assertEquals(6001, results.get(0)[1]);

        results.clear();
        payOnly("10");
        tapType(77);
        click("goto_pay");
        assertResult(false, 4000);
        // The help link opens the HelpWebDialog fragment, whose WebView must load the help URL;
        // fetching that URL must return the help heading.
        click("sdk_help_link");
        WebView help = (WebView) page.getSupportFragmentManager().findFragmentByTag("HelpWebDialog").getView()
                .findViewById(FtnnRes.RId("pay_webview"));
        assertEquals("http://help.example/help/article-pay", shadowOf(help).getLastLoadedUrl());
        assertTrue(http(shadowOf(help).getLastLoadedUrl(), null, null).contains("<h1>Pay help</h1>"));
    }
}
