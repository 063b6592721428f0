/*
 * Alipay channel of the pay flow. beginPay asks the server for a signed order through
 * PayNotifyRequest and saves the returned order id. buildSignedParams appends the URL-encoded
 * signature and the RSA sign type to the server's params. A new thread runs the SDK's PayTask and
 * posts its result string to mHandler, which runs on the thread that built this flow. handleResult
 * parses the status and memo from that string: codes 9000 and 8000 go to the sms timer, and any
 * other code is delivered at once.
 */
package cn.m4399.recharge.payment;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.FragmentSwitcher;
import cn.m4399.recharge.pay.flow.PayFlow;
import cn.m4399.recharge.a.request.PayNotifyRequest;
import cn.m4399.recharge.a.checker.AmountChecker;
import cn.m4399.recharge.paycore.PayRequester;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AliPayImpl extends PayFlow {

    /**
     * Fallback message keys by SDK result code. parseResult uses them only when the memo is empty,
     * and a code missing here gets the failed-pay key.
     */
    static SparseArray<String> resultMessages = new SparseArray<String>();
    static {
        resultMessages.put(9000, "m4399_rec_result_success");
        resultMessages.put(8000, "m4399_rec_result_inquriying_result");
        resultMessages.put(4000, "m4399_rec_result_system_abnormal");
        resultMessages.put(4001, "m4399_rec_result_error_data");
        resultMessages.put(6001, "m4399_rec_result_user_canclled");
    }

    private Handler mHandler = new Handler(new Handler
            .Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what 1 is posted, by PayTaskRunnable; other messages are ignored.
            switch (msg.what) {
                case 1: {
                    handleResult((String) msg.obj);
                }
                break;
            }
            return false;
        }

        private synchronized void handleResult(String result) {
            PayResult payResult = parseResult(result);

            // Success and processing are confirmed by the sms timer; other codes are the result.
            if (payResult.getCode() == 9000 || payResult.getCode() == 8000) showSmsTimer();
            else deliverResult(payResult, DisplayMode.SHOW);
        }

    });

    public static class AliPayFactory implements PayFlowFactory {
        @Override
        public PayFlow create(FragmentActivity activity, int channelId) {
            return new AliPayImpl(activity, channelId);
        }
    }

    public AliPayImpl(FragmentActivity activity,
                      int channelId) {
        super(activity, channelId);
        inputChecker = new AmountChecker();
    }

    /**
     * Adds the game name as the order body on top of the base PayFlow parameters.
     */
    @Override
    protected RequestParams buildParams(String imeiInfo, Order orderInfo) {
        RequestParams params = super.buildParams(imeiInfo, orderInfo);

        params.put("body", RechargeSettings.getSettings().getGameName());
        return params;
    }

    @Override
    public boolean beginPay(Order orderInfo, FragmentSwitcher switcher) {
        // The order request is sent only when the base beginPay returns false; this method returns
        // true in both cases.
        if (!super.beginPay(orderInfo, switcher)) {
            RequestParams params = buildParams(String.valueOf(channelId), payInfo);
            new PayRequester<JSONObject>(activity, new PayNotifyRequest(params),
                    new PayRequester.RequestCallback<JSONObject>() {
                        @Override
                        public void onResult(boolean success, int code, String message, JSONObject extra) {
                            if (success) {
                                // orderId is set before the task starts, because parseResult
                                // copies it into the PayResult.
                                orderId = extra.optString("order");
                                launchPayTask(extra);
                            } else {
                                showOrderError(message);
                            }
                        }
                    }).start(RStringStr("m4399_rec_on_processing"));
        }
        return true;
    }

    /**
     * PayTask.pay hands back its result directly, so it runs on its own thread and the result
     * returns through mHandler.
     */
    protected void launchPayTask(JSONObject data) {
        new Thread(new PayTaskRunnable(buildSignedParams(data))).start();
    }

    /**
     * Building a pay order.
     *
     * @param extra is a JSONObject returned from self server with
     *              json format {"order": "","params": "","sign": ""}.
     */
    private String buildSignedParams(JSONObject extra) {
        // Example: params "a=1" and sign "x+y" encode the sign to "x%2By" and give
        // a=1&sign="x%2By"&sign_type="RSA". Missing keys read as empty strings through optString.
        String params = extra.optString("params");
        String sign = extra.optString("sign");

        try {
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params + "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";
    }

    private PayResult parseResult(String result) {
        String body;
        // Example: "resultStatus={6001};memo={};result={}" gives code 6001 and an empty memo, so
        // the message comes from m4399_rec_result_user_canclled. A status str2Int cannot read
        // falls back to 7020, which has no entry and gets the failed-pay text.
        String status = StringUtils.extractSubstring(result, "resultStatus=\\{", "\\}");

        int code = StringUtils.str2Int(status, 7020);
        body = StringUtils.extractSubstring(result, "\\};memo=\\{", "\\}");

        String message = StringUtils.isEmpty(body) ? RStringStr(resultMessages.get(code, "m4399_rec_result_failed_pay_online"))
                : body;
        return new PayResult(channelId, code, message, orderId, null, 1);
    }

    /**
     * Holds the signed order string for one SDK call.
     */
    private class PayTaskRunnable implements Runnable {
        private String orderInfo;

        public PayTaskRunnable(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(activity);
            FtnnLog.v("AliPayImpl", "Alipay SDK Version: " + alipay.getVersion());
            String result = alipay.pay(orderInfo);
            mHandler.obtainMessage(1, result).sendToTarget();
        }
    }
}
