/*
 * Validates a recharge amount against a channel's "min-max" range string and shows a toast when
 * the amount fails. checkOrder does the full check at pay time, using the range that PayTypeVector
 * holds for the channel. checkAmount runs on typed input and only rejects a leading zero or a
 * value above the maximum.
 */
package cn.m4399.recharge.a.checker;

import android.content.Context;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.ui.widget.MessageToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class AmountChecker implements InputChecker {

    @Override
    public boolean checkOrder(Context c, Order order, int channelId) {
        PayTypeItem pti = PayTypeVector.getById(channelId);
        // An unknown channel is rejected without a toast.
        if (pti == null) {
            return false;
        }

        // Money that is not a number becomes 0 and fails the amountSet > 0 test. For example, with
        // range "10-500", an amount of 20 passes, while 5 or 600 fails and shows the range.
        long amountSet = StringUtils.str2Long(order.getMoney(), 0);
        // handMoney must hold two parts split by "-". Without the dash, ranges has one element and
        // ranges[1] does not exist.
        String[] ranges = pti.info.handMoney.split("-");
        long min = StringUtils.str2Long(ranges[0], 0);
        long max = StringUtils.str2Long(ranges[1], 0);

        String msg = String.format(FtnnRes.RStringStr("m4399_rec_amount_exceed"),
                pti.info.handMoney);
        boolean valid = amountSet > 0 && amountSet >= min && amountSet <= max;
        if (!valid) {
            MessageToast.show(c, msg, 1 * 1000);
        }

        return valid;
    }

    @Override
    public boolean checkAmount(Context c, String rangeAmount, String amount) {
        // amount must not be empty for charAt(0). Inputs such as "0" or "05" are refused at once.
        if (amount.charAt(0) == '0') {
            MessageToast.show(c, FtnnRes.RStringStr("m4399_rec_amount_illegal"),
                    1000);
            return false;
        }

        String[] ranges = rangeAmount.split("-");
        long max = StringUtils.str2Long(ranges[1], 0);
        long value = StringUtils.str2Long(amount, 0);

        // The minimum is checked by checkOrder on pay, so a first digit below it can be typed.
        boolean valid = value <= max;
        if (!valid) {
            MessageToast.show(c, String.format(FtnnRes.RStringStr("m4399_rec_amount_exceed"), rangeAmount),
                    1000);
        }
        return valid;
    }
}
