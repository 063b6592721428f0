/*
 * Waits for the server to confirm an SMS payment. initData reads the pay type and order number and
 * derives the timeout. onStart starts a countdown that polls the order-status URL once per second
 * and updates the remaining-seconds label. The first of three outcomes wins: a success reply gives
 * 9000, a failed or empty reply gives 7003, and the end of the countdown gives 9002. sendResult
 * passes that single result to the listener set through setResultListener and cancels the timer.
 * Replies that are not a success send nothing, so polling continues until the timeout.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayResultListener;
import cn.m4399.recharge.model.PayTypeItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 支付成功后需要倒数等待的页面
 * 
 */
public class SmsTimerFragment extends BaseFragment {
    // Pay channel detail information.
    private PayTypeItem channel;
    private int channelId;
    /**
     * Must be set before the timer can report, since sendResult calls it directly.
     */
    private PayResultListener resultListener;
    /**
     * timeoutMillis is the countdown length; leftMillis is the remaining time shown on screen,
     * which drops by 1000 on each tick separately from the timer's own millisUntilFinished.
     */
    private long leftMillis, timeoutMillis;
    private String payOrder;
    // Set once a result is sent: one result per order, later replies are dropped.
    private boolean resultSent;

    private SmsCountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_duanxin_timer"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void initData() {
        channelId = getFragmentId();
        channel = PayTypeVector.getById(channelId);
        // The "porder" argument is used both in the query URL and in every PayResult this page
        // sends.
        payOrder = getArguments().getString("porder");
        // finishTime is in seconds; for example 30 becomes 30000 ms.
        timeoutMillis = channel.info.finishTime * 1000;
        // Fall back to 15 seconds when no timeout is configured.
        timeoutMillis = timeoutMillis == 0 ? 15000L : timeoutMillis;
        leftMillis = timeoutMillis;
    }

    protected void initViews() {
        bindTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new timer starts on every onStart, so leaving and returning to the page restarts the
        // full countdown; onStop ends the old one with the page.
        countDownTimer = new SmsCountDownTimer(timeoutMillis, 1000L);
        countDownTimer.start();
    }

    @Override
    public void onStop() {
        // Cancelling here stops polling and keeps onFinish from reporting a timeout for a page
        // that is no longer shown.
        countDownTimer.cancel();
        super.onStop();
    }

    public void setResultListener(PayResultListener listener) {
        this.resultListener = listener;
    }

    private void bindTitle() {
        final TextView titleView = (TextView) findViewByName("sdk_title");
        if (titleView != null) {
            titleView.setText(channel.info.pageTitle);
        }
    }

    private class SmsCountDownTimer extends CountDownTimer {

        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Reports code 9002 when time runs out; a late query reply is then dropped.
            PayResult payResult = new PayResult(channelId, 9002,
                    getPayErrorMessage(9002),
                    payOrder, buildSmsHint(), 1);
            // Notify timeout message.
            sendResult(payResult);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Query pay result with period.
            if (leftMillis > 0) {
                queryPayResult();
                leftMillis -= 1000L;
                updateLeftTime();
            }
        }

    }

    private void updateLeftTime() {
        // Update seconds to UI
        String timeInSecond = String.valueOf(leftMillis / 1000L);
        TextView timerView = (TextView) findViewByName("left_time_text");
        if (timerView != null) {
            CharacterStyle[] markers = {
                    new ForegroundColorSpan(0xFFFF7F17)
            };
            timerView.setText(StringUtils.sectionFormat(timeInSecond, RStringStr("m4399_rec_duanxin_timer"), markers));
        }
    }

    private void queryPayResult() {
        // A new client is created for each poll; replies arrive asynchronously and can overlap
        // later polls, which is why only the first result gets through sendResult.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://payment.example/pay/sdk_pay_notify.php?ac=display&porder=" + payOrder;
        FtnnLog.v("SmsTimerFragment", "inquiryPayResult, url: " + url);
        client.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onSuccess: [ statusCode=" + statusCode
                        + ", response=" + response + "]");
                // A success callback with no JSON body is treated like a failed poll.
                if (response == null) {
                    reportFailure();
                } else {
                    handlePayResult(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onFailure: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");
                // A failed poll ends the wait with a 7003 result.
                reportFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v("SmsTimerFragment", "inquiryPayResult, onFailure: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");
                reportFailure();
            }

        });
    }

    private void handlePayResult(JSONObject response) {
        // optInt and optString return 0 and an empty string for missing keys, so an incomplete
        // reply fails the check below instead of throwing.
        int paySuc = response.optInt("upstat");
        String orderStat = response.optString("order_stat");
        String stat = response.optString("stat");
        // Judge whether the pay result is successful
        if (paySuc == 1 && orderStat.equals("1") && stat.equals("success")) {
            PayResult payResult = new PayResult(channelId, 9000, getPayErrorMessage(9000),
                    payOrder, null, 1);
            sendResult(payResult);
        }
    }

    private void reportFailure() {
        PayResult payResult = new PayResult(channelId, 7003,
                getPayErrorMessage(7003), payOrder, buildSmsHint(), 1);
        sendResult(payResult);
    }

    /** Sends the order's first result; the timer is cancelled so no timeout result follows it. */
    private void sendResult(PayResult payResult) {
        if (resultSent) return;
        resultSent = true;
        countDownTimer.cancel();
        resultListener.onPayResult(payResult);
    }

    private String buildSmsHint() {
        // String.valueOf turns a null prefix into "null", and a null unknownError is appended the same
        // way.
        return new StringBuilder(String.valueOf(RStringStr("m4399_rec_sms_hint_prefix"))).append(channel.info.unknownError).toString();
    }

}
