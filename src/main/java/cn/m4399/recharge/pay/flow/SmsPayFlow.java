/*
 * Runs an SMS payment. After the shared maintenance check, it asks the pay server to register the
 * order, keeps the returned order id and hands the response to a subclass through onSmsResult.
 * Subclasses may then call inquirePayResult, which queries the server by that order id. The query
 * either delivers a success result, falls back to the polling timer from showSmsTimer, or delivers
 * a failure result with an SMS hint. orderId is the state that the request callback, the inquiry
 * and the timer share, so the inquiry must come after a successful request.
 */
package cn.m4399.recharge.pay.flow;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.FragmentSwitcher;
import cn.m4399.recharge.a.checker.SeriesChecker;
import cn.m4399.recharge.a.request.PayNotifyRequest;
import cn.m4399.recharge.paycore.PayRequester;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * In some cases, sms pay need to check and show a timer to inquire the pay
 * server for the final notification of sms pay. so its flow is very different
 * to other pay schemes.
 * 
 */
public abstract class SmsPayFlow extends PayFlow {

	public SmsPayFlow(FragmentActivity activity, int channelId) {
		super(activity, channelId);

		// SeriesChecker backs the inherited isSumInputValid; the order check itself is skipped by
		// doPay below.
		inputChecker = new SeriesChecker();
	}

	/**
	 * Skip the order check.
	 */
	@Override
	protected boolean doPay() {
		// Returning true makes super.beginPay return false unless the channel is shut down, so
		// only maintenance stops the flow before the request.
		return true;
	}

	@Override
	public boolean beginPay(Order order,
			FragmentSwitcher switcher) {
		// True here means the maintenance dialog was shown; the activity stays and no request is
		// sent.
		if (super.beginPay(order, switcher)) {
			return true;
		}

		// The channel id, as text, serves both as the pay_type parameter and as the input to
		// order.encode for sdk_sign.
		RequestParams params = buildParams(String.valueOf(this.channelId),
				payInfo);

		new PayRequester<JSONObject>(activity, new PayNotifyRequest(params),
				new PayRequester.RequestCallback<JSONObject>() {
					@Override
					public void onResult(boolean success, int code,
							String message, JSONObject response) {
						if (success) {
							// Get order from response
							orderId = response.optString("order");

							onSmsResult(response);
						} else {
							showOrderError(message);
						}

					}
				}).start(RStringStr("m4399_rec_on_processing"));

		// Always true: the outcome arrives later through the callback, so the pay activity is kept
		// open.
		return true;
	}

	/**
	 * Handle the sms payment.
	 * 
	 * @param response
	 */
	protected abstract void onSmsResult(JSONObject response);

	/**
	 * Inquire the pay server for the notification.
	 */
	protected void inquirePayResult() {
		AsyncHttpClient client = new AsyncHttpClient();
		// orderId must already be set by the beginPay success callback.
		String url = "https://m.example/pay/sdk_pay_notify.php?ac=display&porder="
				+ orderId;

		FtnnLog.v("ManSmsPayImpl", "inquirySmsResult, url: " + url);

		client.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				FtnnLog.v("ManSmsPayImpl", "inquirySmsResult: onSuccess: [ "
						+ "statusCode=" + statusCode + ", " + "response="
						+ response + "]");

				// A success callback without a JSON body is handled the same way as a network
				// failure.
				if (null == response) {
					onInquiryFailed();
				} else {
					onInquiryResult(response);

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				FtnnLog.v("ManSmsPayImpl", "inquirySmsResult: onFailure: [ "
						+ "statusCode=" + statusCode + ", " + "errorResponse="
						+ errorResponse + "]");
				onInquiryFailed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.v("ManSmsPayImpl", "inquirySmsResult: onFailure: [ "
						+ "statusCode=" + statusCode + ", "
						+ "responseString=" + responseString + "]");
				onInquiryFailed();
			}
		});
	}

	private void onInquiryResult(JSONObject response) {
		int upStat = response.optInt("upstat");
		String orderStat = response.optString("order_stat");
		String status = response.optString("stat");

		// All three fields must match, as in upstat 1, order_stat "1" and stat "success"; upstat 1
		// with stat "pending" still goes to the timer.
		if (upStat == 1 && orderStat.equals("1") && status.equals("success")) {
			deliverResult(new PayResult(channelId, 9000,
					getResultMessage(9000), orderId,
					null, 1), PayFlow.DisplayMode.SHOW);
		} else {
			// Not confirmed yet, so the timer fragment takes over and later delivers its result
			// through deliverResult in SHOW mode.
			showSmsTimer();
		}
	}

	private void onInquiryFailed() {
		deliverResult(new PayResult(channelId, 7003,
				getResultMessage(7003), orderId,
				buildSmsHint(), 1), PayFlow.DisplayMode.SHOW);
	}
	
	private String buildSmsHint() {
		// The hint is the prefix string followed by the channel's unknownError text.
		return RStringStr("m4399_rec_sms_hint_prefix") + channel.info.unknownError;
	}

}
