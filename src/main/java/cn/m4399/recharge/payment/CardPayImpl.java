/*
 * Card pay over the web pay flow. The order's first two extra fields are sent as kastr and kapwd,
 * and the result URL plus the reply JSON are turned into a PayResult. A delayed card is reported
 * as 9001 and failures as 7001. deliverResult attaches a matching tip text to both codes before
 * passing the result on.
 */
package cn.m4399.recharge.payment;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.pay.flow.PayFlow;
import cn.m4399.recharge.pay.flow.WebPayFlow;
import cn.m4399.recharge.a.checker.SeriesChecker;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class CardPayImpl extends WebPayFlow {

    public static class CardPayFactory implements PayFlowFactory {
        @Override
        public PayFlow create(FragmentActivity activity, int channelId) {
            return new CardPayImpl(activity, channelId);
        }
    }

    public CardPayImpl(FragmentActivity activity,
                       int channelId) {
        super(activity, channelId);
        inputChecker = new SeriesChecker();
    }

    @Override
    protected RequestParams buildParams(String imeiInfo, Order orderInfo) {
        RequestParams params = super.buildParams(imeiInfo, orderInfo);

        params.put("kastr", orderInfo.getExtra1());
        params.put("kapwd", orderInfo.getExtra2());
        return params;
    }

    @Override
    protected void handleDisplayUrlResult(String url, JSONObject extra) {
        String descOfResult = "";
        // "order_stat":1 marks a paid order; a "msg" in the url marks a
        // failure, and "msg" together with "card-99" a delayed card.
        boolean hasMsg = StringUtils.hasKeyword(url, "msg=");

        int resultCode;
        int status;
        // With no JSON the result is failure 7001 with an empty description and status 1.
        if (null == extra) {
            status = 1;
            resultCode = 7001;
        } else {
            // status is 0 only when the reply's ordernum matches this flow's orderId; the
            // delayed-card branch forces it back to 1.
            if (extra.optString("ordernum").equals(orderId))
                status = 0;
            else
                status = 1;
            // The tests run in this order. Example: stat success, order_stat "1" and no msg= give
            // 9000. msg= together with card-99 gives 9001. msg= alone gives 7001, using the
            // server's msg when present. Anything else gives 0.
            if (extra.optString("stat").equals("success")
                    && extra.optString("order_stat").equals("1")
                    && !hasMsg) {
                resultCode = 9000;
                descOfResult = getResultMessage(9000);
            } else if (hasMsg && StringUtils.hasKeyword(url, "card-99")) {
                descOfResult = this.getResultMessage(9001);
                // The card is delayed.
                status = 1;
                resultCode = 9001;
            } else if (hasMsg) {
                if (extra.has("msg") && !extra.isNull("msg")) {
                    descOfResult = extra.optString("msg");
                    resultCode = 7001;
                } else {
                    descOfResult = getResultMessage(7001);
                    resultCode = 7001;
                }
            } else {
                // Not done yet.
                resultCode = 0;
            }
        }

        deliverResult(new PayResult(channelId, resultCode,
                descOfResult, orderId, null, status), DisplayMode.SHOW);
    }

    @Override
    public void deliverResult(PayResult result, DisplayMode displayMode) {
        // The tip is chosen by code here, so any 9001 or 7001 result passed through this flow gets
        // it, not only those built above.
        if (result.getCode() == 9001) {
            result.setExtra(RStringStr("m4399_rec_card_delay_tips"));
        } else if (result.getCode() == 7001) {
            result.setExtra(RStringStr("m4399_rec_card_error_tips"));
        }
        super.deliverResult(result, displayMode);
    }
}
