/*
 * Drives SMSPaycode.smsOrder on a plain activity and clicks through the dialogs it shows. First
 * comes a PurchaseDialog with the order rows, then a ResultDialog whose button hands a code, and
 * on success a result map, to the listener. The SIM operator set on the telephony shadow picks the
 * path. With 46001 the order goes through the UniPay singleton, whose setPaying flag decides
 * success. With 46000 the order takes the other path, which here fails before any SMS is sent.
 * Dialogs are searched by walking every TextView under the window's decor view and matching text
 * exactly.
 */
package sms.purchasesdk.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unipay.beans.PayValueBean;
import com.unipay.unipay_sdk.UniPay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sms.purchasesdk.cartoon.ui.CartoonImageLoader;
import sms.purchasesdk.cartoon.ui.PurchaseDialog;
import sms.purchasesdk.cartoon.ui.ResultDialog;

@RunWith(RobolectricTestRunner.class)
public class SMSPaycodeTest {
    private Activity activity;
    /**
     * Starts at -1, so the code asserts catch a listener that never ran.
     */
    private int code = -1;
    private HashMap result;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // UniPay is a singleton that outlives each test, so its paying flag is reset to false and
        // the app info is set again before every test.
        UniPay.getInstance().setPaying(false);
        SMSPaycode.getInstance().setAppInfo("300008000001", "APPKEY");
    }

    private Dialog order(String simOperator) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
        // The listener stores the code and the result map; the last argument comes back as TradeID
        // on success.
        SMSPaycode.getInstance().smsOrder(activity, "30000000000101", (c, r) -> { code = c; result = r; }, "2015010112345678");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first over the view tree, collecting TextViews in order; buttons are TextViews, so
     * they are found too.
     */
    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView)
            out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<String> labels(Dialog d) {
        List<String> s = new ArrayList<>();
        for (TextView t : texts(d.getWindow().getDecorView(), new ArrayList<>()))
            s.add(t.getText().toString());
        return s;
    }

    /**
     * Clicks the first TextView whose text equals the label exactly, spaces included, then idles
     * so work posted by the click runs; a missing label fails and lists every label found.
     */
    private static void click(Dialog d, String label) {
        for (TextView t : texts(d.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().equals(label)) {
                t.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no " + label + " in " + labels(d));
    }

    private Dialog resultShown(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checking both the type and the showing state makes a leftover dialog of another kind
        // fail.
        assertTrue(d instanceof ResultDialog && d.isShowing());
        assertTrue(labels(d).contains(title));
        return d;
    }

    @Test
    public void smsOrderShowsPurchaseDialogWithTheOrderRows() {
        Dialog d = order("46000");
        assertTrue(d instanceof PurchaseDialog && d.isShowing());
        assertTrue(labels(d).containsAll(Arrays.asList("商品名称:", "金币x100", "支付金额:", "0.01元")));
    }

    @Test
    public void unpaidUniPayEndsWithFailureCode() {
        click(order("46001"), "确 定");
        // The payment UniPay last received carries the VAC code and price for this paycode.
        PayValueBean paid = UniPay.getInstance().getLastPayment();
        assertEquals("140102020866", paid.vacCode);
        assertEquals("0.01", paid.money);
        // The price table must be loaded from the main resources, not from a copy among the test
        // classes.
        assertFalse(getClass().getClassLoader().getResource("dmiap/price.xml").getPath().contains("test-classes"));
        click(resultShown("支 付 失 败"), "确 定");
        assertEquals(1213, code);
    }

    @Test
    public void paidUniPayEndsWithSuccessCode() {
        UniPay.getInstance().setPaying(true);
        click(order("46001"), "确 定");
        click(resultShown("支付成功"), "确 定");
        assertEquals(1001, code);
        // The TradeID in the result map is the order id passed to smsOrder.
        assertEquals("2015010112345678", result.get("TradeID"));
    }

    @Test
    public void cancelEndsWithCancelCode() {
        click(order("46001"), "取 消");
        // Cancelling in the purchase dialog reports 1201 straight away, with a null map.
        assertEquals(1201, code);
        assertNull(result);
    }

    @Test
    public void mobileOrderNeedsTheHiddenConfigAndFailsPlainly() {
        click(order("46000"), "确 定");
        click(resultShown("支 付 失 败"), "确 定");
        assertEquals(PurchaseCode.ORDER_FAIL, code);
        // The first SMSPaycode log line names the missing encrypted config, and the shadow
        // SmsManager shows that no SMS was sent.
        assertTrue(ShadowLog.getLogsForTag("SMSPaycode").get(0).msg.contains("encrypted config"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void imageCacheClearedTwiceLoadsAgain() {
        // Clearing the image cache twice in a row must not keep the next purchase dialog from
        // showing.
        CartoonImageLoader.clearCache();
        CartoonImageLoader.clearCache();
        assertTrue(order("46001").isShowing());
    }
}
