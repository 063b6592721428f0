/*
 * Pays with the youbi balance. RechargeCenter stores the balance text in the static field before
 * the flow starts. doPay adds a balance check after the base checks, and beginPay sends the
 * exchange request through PayNotifyRequest. handleExchangeResult maps the reply to 9000, 7002 or
 * 7003, takes orderId from the field that case uses, and delivers the result.
 */
package cn.m4399.recharge.payment;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.FragmentSwitcher;
import cn.m4399.recharge.pay.flow.PayFlow;
import cn.m4399.recharge.a.request.PayNotifyRequest;
import cn.m4399.recharge.a.checker.AmountChecker;
import cn.m4399.recharge.paycore.PayRequester;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.MessageToast;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class YoubiExchangeImpl extends PayFlow {

    /**
     * Balance text shared by every instance. UninquiryYoubi marks that no inquiry has succeeded
     * since the last reset.
     */
    protected static String youbiBalance = "UninquiryYoubi";

    public static class YoubiExchangeFactory implements PayFlowFactory {
        @Override
        public PayFlow create(FragmentActivity activity, int channelId) {
            return new YoubiExchangeImpl(activity, channelId);
        }
    }

    public YoubiExchangeImpl(FragmentActivity activity,
                             int channelId) {
        super(activity, channelId);
        inputChecker = new AmountChecker();
    }

    @Override
    protected boolean doPay() {
        // The balance check runs only when the base checks pass.
        return super.doPay() ? checkBalance(payInfo.getMoney()) : false;
    }

    /**
     * Example: balance "50" and amount "60" mean insufficient, so a 2000 ms toast is shown and
     * false is returned; amount "50" passes because an equal amount is allowed. str2Double is
     * given 0 as its fallback for text it cannot read.
     */
    private boolean checkBalance(String amount) {
        String balanceText = getYoubiBalance();
        double balance = StringUtils.str2Double(balanceText, 0);
        double payment = StringUtils.str2Double(amount, 0);

        boolean insufficient = (payment > balance);
        if (insufficient)
            MessageToast.show(activity, FtnnRes.RString("m4399_rec_youbi_not_sufficient"), 2000);
        // payment > balance ? return false : return true
        return !insufficient;
    }

    @Override
    public boolean beginPay(Order order, FragmentSwitcher switcher) {
        // As in the Alipay flow, the exchange request is sent only when the base beginPay returns
        // false.
        if (!super.beginPay(order, switcher)) {
            RequestParams params = buildParams(String.valueOf(channelId), payInfo);
            new PayRequester<JSONObject>(activity,
                    new PayNotifyRequest("https://m.payservice.example/pay/sdk_pay_notify.php?ac=exchange", params),
                    new PayRequester.RequestCallback<JSONObject>() {
                        @Override
                        public void onResult(boolean success, int code, String message, JSONObject extra) {
                            FtnnLog.d("YoubiImpl", success + ": " + code + ": " + extra);
                            if (success)
                                handleExchangeResult(extra);
                            else
                                showOrderError(message);
                        }
                    }).start(RStringStr("m4399_rec_exchanging_youbi"));
        }
        return true;
    }

    private void handleExchangeResult(JSONObject extra) {
        String descOfResult = null;
        int resultCode;

        // Success needs both order_stat "1" and stat success, and its order id comes from
        // ordernum. A failure reads order and the server's msg instead.
        if (null == extra) {
            orderId = "";
            resultCode = 7003;
        } else if (extra.optString("order_stat").equals("1")
                && extra.optString("stat").equals("success")) {
            resultCode = 9000;
            orderId = extra.optString("ordernum");
        } else {
            resultCode = 7002;
            orderId = extra.optString("order");
            descOfResult = extra.optString("msg");
        }

        // optString returns "" for a missing msg, so the default text is used only for 9000 and
        // 7003.
        if (null == descOfResult) descOfResult = getResultMessage(resultCode);
        deliverResult(new PayResult(channelId, resultCode,
                descOfResult, orderId, null, 1), DisplayMode.SHOW);
    }

    /**
     * Returns the user's youbi balance stored by the pre-inquiry of RechargeCenter.
     */
    public static String getYoubiBalance() {
        return youbiBalance;
    }

    /**
     * Stores the user's youbi balance inquired by RechargeCenter.
     */
    public static void setYoubiBalance(String youbiBalance) {
        YoubiExchangeImpl.youbiBalance = youbiBalance;
    }

    /**
     * payImp calls this before every new inquiry.
     */
    public static void resetYoubiBalance() {
        youbiBalance = "UninquiryYoubi";
    }
}
