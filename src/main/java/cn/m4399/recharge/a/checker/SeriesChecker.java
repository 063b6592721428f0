/*
 * Checks card-style orders, where the serial is extra1 and the password is extra2. Both must be
 * non-empty and must match fixed lengths for the channel. checkOrder finds the channel's row in
 * the rules table and shows a toast naming the wrong field. Channels with no row pass with any
 * non-empty values, and checkAmount accepts every amount.
 */
package cn.m4399.recharge.a.checker;

import android.content.Context;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.ui.widget.MessageToast;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class SeriesChecker implements InputChecker {

    // {channel id, serial length, password length}
    public static final int[][] rules = {
            {72, 16, 16},
            {73, 17, 18},
            {74, 15, 19},
            {75, 19, 18},
            {222, 16, 16}};

    @Override
    public boolean checkOrder(Context c, Order order, int channelId) {
        FtnnLog.v("SeriesInputChecker", "checkOrder: " + order);

        if (order == null) {
            MessageToast.show(c, FtnnRes.RStringStr("m4399_rec_error_order"), 2000);
            return false;
        }

        String extra1 = order.getExtra1();
        String extra2 = order.getExtra2();
        // Both fields are required before the channel is looked up, so empty input gets its own
        // message even on an unknown channel.
        if (StringUtils.isEmpty(extra1) || StringUtils.isEmpty(extra2)) {
            MessageToast.show(c, FtnnRes.RStringStr("m4399_rec_empty_serial_passwd"), 2000);
            return false;
        }

        PayTypeItem pti = PayTypeVector.getById(channelId);
        if (pti == null) {
            // An unknown channel fails without a toast.
            return false;
        }

        for (int i = 0; i < rules.length; i++) {
            if (rules[i][0] != channelId) {
                continue;
            }

            int serialRule = rules[i][1];
            int passwordRule = rules[i][2];
            // The serial is checked first, so when both fields are wrong only the serial message
            // shows. Both messages give the channel's short name and both required lengths.
            if (serialRule != extra1.length()) {
                MessageToast
                        .show(c,
                                String.format(FtnnRes.RStringStr("m4399_rec_error_serial"),
                                        pti.info.shortName, serialRule, passwordRule),
                                2000);
                return false;
            }

            if (passwordRule != extra2.length()) {
                MessageToast.show(c,
                        String.format(FtnnRes.RStringStr("m4399_rec_error_psword"),
                                pti.info.shortName, serialRule, passwordRule),
                        2000);
                return false;
            }
            // Only the first matching row is used.
            break;
        }
        return true;
    }

    @Override
    public boolean checkAmount(Context c, String rangeAmount, String amount) {
        return true;
    }
}
