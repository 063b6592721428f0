/*
 * Generic online web payment. handleDisplayUrlResult reads the reply JSON and the result URL and
 * delivers each outcome with status 1 in SHOW mode.
 */
package cn.m4399.recharge.payment;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.pay.flow.PayFlow;
import cn.m4399.recharge.pay.flow.WebPayFlow;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class OnlinePayImpl extends WebPayFlow {

    public static class OnlinePayFactory implements PayFlowFactory {
        @Override
        public PayFlow create(FragmentActivity activity, int channelId) {
            return new OnlinePayImpl(activity, channelId);
        }
    }

    public OnlinePayImpl(FragmentActivity activity,
                         int channelId) {
        super(activity, channelId);
    }

    @Override
    protected void handleDisplayUrlResult(String url, JSONObject extra) {
        String descOfResult = "";
        boolean hasMsg = StringUtils.hasKeyword(url, "msg=");

        int resultCode;
        if (null == extra) {
            // Success needs stat success, order_stat "1" and no msg= in the URL. A msg= with any
            // other reply is failure 7001, preferring the server's msg text. Example: stat success
            // and order_stat 1 with msg= in the URL gives 7001, and the same reply without msg=
            // gives 9000.
            resultCode = 7001;
            descOfResult = getResultMessage(resultCode);
        } else if (extra.optString("stat").equals("success")
                && extra.optString("order_stat").equals("1")
                && !hasMsg) {
            resultCode = 9000;
            descOfResult = getResultMessage(resultCode);
        } else if (hasMsg) {
            resultCode = 7001;
            if (extra.has("msg") && !extra.isNull("msg"))
                descOfResult = extra.optString("msg");
            else
                descOfResult = getResultMessage(resultCode);
        } else {
            // Not done yet.
            resultCode = 0;
        }

        deliverResult(new PayResult(channelId, resultCode,
                descOfResult, orderId, null, 1), DisplayMode.SHOW);
    }
}
