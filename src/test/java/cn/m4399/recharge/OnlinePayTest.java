/*
 * Runs the online pay flows against the stub server. These cover alipay, card and bank pages,
 * amount grids that scroll, the cancel path, and the checks on card fields and amounts. Each test
 * starts an order through the PayFlowBase helpers, taps a pay type by id, and reads the result
 * code, message and the order the stub recorded. browseToResult plays the pay page through to the
 * given outcome.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.browseToResult;
import static testsupport.Steps.lastOrder;
import static testsupport.Steps.payWebView;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class OnlinePayTest extends PayFlowBase {

    @Test
    public void alipayOrderOfASuggestedAmountEndsInPayTasksUnpaidAnswer() throws Exception {
        pay(-1, "10");
        // Excess support lets the chosen amount exceed the order, so the 50 suggestion for an
        // order of 10 is accepted.
        center.setSupportExcess(true);
        tapType(77);
        tapItem("rmd_gridview", 1);
        assertEquals("50", ((TextView) view("sum")).getText().toString());
        click("goto_pay");
        // The alipay step answers unpaid, so the result is false with code 4000.
        assertResult(false, 4000);
        assertEquals("77", lastOrder().getString("pay_type"));
        assertEquals("50", lastOrder().getString("money"));
        assertEquals("unpaid", lastOrder().getString("state"));
    }

    @Test
    public void cardAmountsBelowTheOrderAreGreyAndAScrolledAmountGridTakesTheTap() throws Exception {
        JSONObject config = new JSONObject(StubServer.admin("paycon"));
        // The suggested amounts for type 73 are replaced. With an order of 12, the 5 at position 1
        // is below it and shown disabled.
        config.getJSONObject("73").put("sdk_recommend_money", list(5, 5, 30));
        newCenter(-1).init(config);
        center.setSupportExcess(true);
        payOnly("12");
        tapType(73);
        assertFalse(((GridView) view("rmd_gridview")).getChildAt(1).findViewById(FtnnRes.RId("rmd_item")).isEnabled());
        tapLastTwoAfterScrolling("rmd_gridview");
        assertEquals("145", ((TextView) view("sum")).getText().toString());
    }

    @Test
    public void theChosenBankHoldsWhileTheBankListScrolls() throws Exception {
        JSONObject config = new JSONObject(StubServer.admin("paycon"));
        // 30 entries in "code,name" form joined by '|', B0 to B29, so the list is long enough to
        // scroll.
        StringBuilder banks = new StringBuilder("B0,Bank 0");
        for (int i = 1; i < 30; i++) banks.append("|B" + i + ",Bank " + i);
        config.getJSONObject("710").put("bank", banks.toString());
        newCenter(-1).init(config);
        payOnly("10");
        tapType(710);
        click("goto_pay");
        tapLastTwoAfterScrolling("rmd_gridview");
        ((GridView) view("rmd_gridview")).setSelection(0);
        idle();
        click("goto_pay");
        browseToResult(page, "paid");
        // The bank picked while the grid was scrolled is kept after it scrolls back to the top, so
        // the order carries B28.
        assertEquals("B28", lastOrder().getJSONObject("fields").getString("pay_bank"));
    }

    @Test
    public void cancelOnThePayPageEndsIn4000WithNoProgressLeftShowing() throws Exception {
        pay(-1, "10");
        tapType(76);
        click("goto_pay");
        WebView web = payWebView(page);
        // Starting the display page for this order ends the pay with 4000.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "http://m.payment.example/pay/pay_info_display.php?order=" + lastOrder().getString("order"), null);
        assertResult(false, 4000);
        // Every progress dialog that was shown must be closed by the end.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof MyProgressDialog && d.isShowing());
    }

    @Test
    public void bankCardAndOnlineBankPagesEndInTheirResults() throws Exception {
        pay(-1, "10");
        tapType(710);
        click("goto_pay");
        tapItem("rmd_gridview", 1);
        click("goto_pay");
        // A declined page ends in 7001 with the server's message. The bank at position 1 of the
        // default list is CCB.
        browseToResult(page, "failed&msg=declined");
        assertResult(false, 7001);
        assertEquals("declined", results.get(0)[2]);
        assertEquals("CCB", lastOrder().getJSONObject("fields").getString("pay_bank"));

        results.clear();
        payOnly("10");
        tapType(76);
        click("goto_pay");
        browseToResult(page, "paid");
        assertResult(true, 9000);
        assertEquals("76", lastOrder().getString("pay_type"));
    }

    @Test
    public void cardsCheckSerialAndPasswordThenEndInTheCardOrder() throws Exception {
        pay(-1, "10");
        tapType(72);
        type("serial", "1234");
        type("passwd", "1234567890123456");
        click("goto_pay");
        // A 4-digit serial is refused with a message asking for 16 to 16 characters.
        assertEquals(String.format(str("m4399_rec_error_serial"), str("m4399_rec_junka"), 16, 16), toast());
        Thread.sleep(2600);
        type("serial", "1234567890123456");
        click("goto_pay");
        browseToResult(page, null);
        // A card order ends true with 9001, and the order keeps the full serial.
        assertResult(true, 9001);
        assertEquals("1234567890123456", lastOrder().getString("card"));

        results.clear();
        payOnly("10");
        page.onBackPressed();
        idle();
        tapType(73);
        // Position 1 of the card-type grid under type 73 places the order as type 74, this time
        // with a 15-digit serial and a 19-digit password.
        tapItem("card_type_gridview", 1);
        click("goto_pay");
        type("serial", "123456789012345");
        type("passwd", "1234567890123456789");
        click("goto_pay");
        browseToResult(page, "paid");
        assertResult(true, 9000);
        assertEquals("74", lastOrder().getString("pay_type"));
    }

    @Test
    public void wrongAmountAndEmptyCardFieldsAreRefusedWithTheirMessages() throws Exception {
        pay(-1, "10");
        center.setSupportExcess(true);
        tapType(76);
        EditText sum = view("input_sum");
        sum.append("1");
        click("goto_pay");
        // "1" is outside the 10-5000 range, so it is refused with that range in the message.
        assertEquals(String.format(str("m4399_rec_amount_exceed"), "10-5000"), toast());
        sum.append("0");
        // Appending "0" makes the input 10, and the sum field mirrors it.
        assertEquals("10", ((TextView) view("sum")).getText().toString());

        page.onBackPressed();
        idle();
        tapType(72);
        click("goto_pay");
        assertEquals(str("m4399_rec_empty_serial_passwd"), toast());
        // Empty card fields are refused before any order reaches the stub.
        assertNull(lastOrder());
    }
}
