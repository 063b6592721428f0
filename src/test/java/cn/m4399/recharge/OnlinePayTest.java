package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testsupport.Steps.browseToResult;
import static testsupport.Steps.lastOrder;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class OnlinePayTest extends PayFlowBase {

    @Test
    public void alipayOrderOfASuggestedAmountEndsInPayTasksUnpaidAnswer() throws Exception {
        pay(-1, "10");
        center.setSupportExcess(true);
        tapType(77);
        tapItem("rmd_gridview", 1);
        assertEquals("50", ((TextView) view("sum")).getText().toString());
        click("goto_pay");
        assertResult(false, 4000);
        assertEquals("77", lastOrder().getString("pay_type"));
        assertEquals("50", lastOrder().getString("money"));
        assertEquals("unpaid", lastOrder().getString("state"));
    }

    @Test
    public void bankCardAndOnlineBankPagesEndInTheirResults() throws Exception {
        pay(-1, "10");
        tapType(710);
        click("goto_pay");
        tapItem("rmd_gridview", 1);
        click("goto_pay");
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
        assertEquals(String.format(str("m4399_rec_error_serial"), str("m4399_rec_junka"), 16, 16), toast());
        Thread.sleep(2600);
        type("serial", "1234567890123456");
        click("goto_pay");
        browseToResult(page, null);
        assertResult(true, 9001);
        assertEquals("1234567890123456", lastOrder().getString("card"));

        results.clear();
        payOnly("10");
        page.onBackPressed();
        idle();
        tapType(73);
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
        assertEquals(String.format(str("m4399_rec_amount_exceed"), "10-5000"), toast());
        sum.append("0");
        assertEquals("10", ((TextView) view("sum")).getText().toString());

        page.onBackPressed();
        idle();
        tapType(72);
        click("goto_pay");
        assertEquals(str("m4399_rec_empty_serial_passwd"), toast());
        assertNull(lastOrder());
    }
}
