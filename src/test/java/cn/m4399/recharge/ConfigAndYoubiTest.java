/*
 * Checks how the recharge centre gets and keeps its pay config, how a youbi balance inquiry passes
 * a captcha round, how a malformed config reply is reported, and how paying from the youbi balance
 * draws it down and refuses a shortfall. Each test builds a centre through the helpers inherited
 * from PayFlowBase and reads the stub server's recorded requests and state to confirm what was
 * sent.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Steps.lastOrder;
import static testsupport.Steps.overHttps;

import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.recharge.payment.YoubiExchangeImpl;
import cn.m4399.recharge.ui.widget.CaptchaDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.PropertyUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class ConfigAndYoubiTest extends PayFlowBase {

    @Test
    public void configFetchedFromServerIsStoredAndUsedWhenServerFails() throws Exception {
        // The first centre fetches the config, and the test waits until it is stored under
        // pay_config_content.
        newCenter(-1).init();
        await(() -> new PropertyUtils(game, "rec_sdk", "pay_config").getProperty("pay_config_content") != null);
        // From here on the config request fails, so the second centre has to use the stored copy
        // to reach type 710.
        StubServer.admin("fail?ac=paycon");
        newCenter(-1);
        payOnly("10");
        tapType(710);
        assertEquals(710, page.getCurrentId());
        JSONArray received = new JSONArray(StubServer.admin("received?path=sdk_pay_notify"));
        int paycon = 0;
        for (int i = 0; i < received.length(); i++)
            if ("paycon".equals(received.getJSONObject(i).getJSONObject("params").optString("ac"))) paycon++;
        // Two config requests were made, one for each centre built.
        assertEquals(2, paycon);
    }

    @Test
    public void youbiInquiryPassesTheCaptchaRoundWhenAsked() throws Exception {
        StubServer.admin("youbi?uid=42&amount=25");
        // Inquiries for uid 42 now require a captcha. The code the stub issued is read back from
        // its state.
        StubServer.admin("captcha?uid=42");
        newCenter(-1);
        String[] got = new String[1];
        RechargeCenter.inquiryYoubi(game, "42", "tk", "u1", (ok, code, msg, balance) -> got[0] = ok + " " + balance);
        await(() -> captchaCodes().length() > 0);
        Dialog captcha = ShadowDialog.getLatestDialog();
        assertEquals(CaptchaDialog.class, captcha.getClass());
        ((TextView) captcha.findViewById(FtnnRes.RId("id_edittext"))).setText(captchaCodes().getString(captchaCodes().keys().next()));
        captcha.findViewById(FtnnRes.RId("id_ok")).performClick();
        await(() -> got[0] != null);
        // The balance of 25 comes back formatted to two decimals.
        assertEquals("true 25.00", got[0]);
        assertTrue(overHttps("sdk_pay_notify"));
    }

    @Test
    public void payReportsTheConfigErrorWhenTheReplyLacksTheConfigOrAnEntryIsNoObject() throws Exception {
        // One reply is a literal null. The other gives entry 77 a string instead of an object.
        // Both must end in error 3008.
        for (String config : new String[] {"null", "{\"77\": \"closed\"}"}) {
            StubServer.admin("paycon", config);
            newCenter(-1);
            HashMap<String, String> order = new HashMap<String, String>();
            order.put("je", "10");
            order.put("device_info", "{}");
            center.pay(game, order, (ok, code, msg) -> results.add(new Object[] {ok, code, msg}));
            await(() -> !results.isEmpty());
            assertEquals(3008, results.remove(0)[1]);
        }
    }

    /**
     * Rethrows any JSON failure unchecked, so callers need no try block.
     */
    private static JSONObject captchaCodes() {
        try {
            return new JSONObject(StubServer.admin("state")).getJSONObject("pay").getJSONObject("captcha_codes");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void youbiExchangePaysFromTheBalanceAndRefusesAShortfall() throws Exception {
        StubServer.admin("youbi?uid=42&amount=15");
        pay(-1, "10");
        // "UninquiryYoubi" is the balance before the inquiry answers.
        await(() -> !"UninquiryYoubi".equals(YoubiExchangeImpl.getYoubiBalance()));
        tapType(0);
        click("goto_pay");
        assertResult(true, 9000);
        assertEquals("paid", lastOrder().getString("state"));

        payOnly("10");
        // 15 minus the 10 just paid leaves 5.00, which is below the next order of 10.
        await(() -> "5.00".equals(YoubiExchangeImpl.getYoubiBalance()));
        assertEquals(0, page.getCurrentId());
        click("goto_pay");
        assertEquals(str("m4399_rec_youbi_not_sufficient"), toast());
        // The refused payment created no order, so only the first is on record.
        assertEquals(1, new JSONObject(StubServer.admin("state")).getJSONObject("pay").getJSONArray("orders").length());
    }
}
