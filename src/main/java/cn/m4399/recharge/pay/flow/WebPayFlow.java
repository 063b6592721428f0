/*
 * Runs a web-page payment. After the shared maintenance and order checks, it requests a pay page
 * URL, takes the order id from that URL and opens the page in a FtnnPayWebDialog. The dialog
 * reports back through payListener with one of two things. A final result code is delivered
 * straight away. A display URL is loaded as JSON by fetchDisplayUrl under a progress dialog and
 * handed to the subclass's handleDisplayUrlResult. A failed load delivers a result with code 3003,
 * and every delivery replaces the current pages.
 */
package cn.m4399.recharge.pay.flow;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.FragmentSwitcher;
import cn.m4399.recharge.model.callback.WebPayCallback;
import cn.m4399.recharge.a.checker.AmountChecker;
import cn.m4399.recharge.a.request.PayUrlRequest;
import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.paycore.PayRequester;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnPayWebDialog;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * To do same task of web pay in different payment implement.
 */
public abstract class WebPayFlow extends PayFlow {

	/**
	 * To inform pay result of web pay page.
	 */
	WebPayCallback payListener = new WebPayCallback() {
		@Override
		public void onDisplayPage(String url) {
			fetchDisplayUrl(url);
		}

		@Override
		public void onPayResult(int resultCode, String resultFor) {
			// The page's result text is used as the message as given, with an empty hint; orderId
			// is the id taken from the page URL in beginPay.
			PayResult result = new PayResult(channelId, resultCode, resultFor, orderId, "", 1);
			deliverResult(result, DisplayMode.SHOW);
		}
	};

	/**
	 * Created once per flow and reused by every fetchDisplayUrl call.
	 */
	protected MyProgressDialog progressDialog;

	public WebPayFlow(FragmentActivity activity, int channelId) {
		super(activity, channelId);
		// With AmountChecker, the inherited doPay runs checkOrder, so a failed order check stops
		// beginPay just as maintenance does.
		inputChecker = new AmountChecker();
		progressDialog = MyProgressDialog.create(activity, RStringStr("m4399_rec_on_parsing_result"));
	}

	@Override
	public boolean beginPay(Order order, FragmentSwitcher switcher) {
		// stop if the channel is under maintenance or the check fails
		if (super.beginPay(order, switcher)) {
			// Either the maintenance dialog was shown or the order check failed; no page is
			// requested.
			return true;
		}

		RequestParams params = buildParams(String.valueOf(this.channelId), payInfo);

		// Request the url of web page.
		new PayRequester<String>(activity, new PayUrlRequest(params), new PayRequester.RequestCallback<String>() {
			@Override
			public void onResult(boolean success, int code, String message, String displayUrl) {
				// On success the order id is the text between "order=" and the next "&"; for
				// example, ".../pay?order=A1&x=2" gives "A1".
				if (success) {
					// Get order id from web page url.
					orderId = StringUtils.extractSubstring(displayUrl, "order=", "&");

					// show pay web page
					showPayWebDialog(channelId, displayUrl);
				} else {
					// The requester's message is shown in the order-error toast; no result is
					// delivered and the flow ends here.
					showOrderError(message);
				}
			}

		}).start(FtnnRes.RStringStr("m4399_rec_on_processing"));

		// Always true: the result comes later from the web dialog, so the pay activity stays open.
		return true;
	}

	/**
	 * Show the pay web page.
	 * 
	 * @param displayUrl
	 */
	private void showPayWebDialog(int channelId, String displayUrl) {
		// whether the channel is a card channel
		boolean isCard = PayKeyCodes.cardPayCodes.contains(channelId);

		// isCard is true when this channel id is listed in cardPayCodes.
		FtnnPayWebDialog dialog = FtnnPayWebDialog.newInstance(isCard, displayUrl);
		// The shared payListener routes the dialog's display URL and final result back into this
		// flow.
		dialog.setPayCallback(payListener);
		dialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
	}

	/**
	 * Fetch the display url captured from the pay web page.
	 */
	protected void fetchDisplayUrl(String displayUrl) {
		FtnnLog.v("WebPayImpl", "WebPayImpl, onCaptureAcDisplayUrl: " + displayUrl);

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(displayUrl, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// onStart and onFinish bracket the request, so the progress dialog is hidden after
				// success and after failure alike.
				progressDialog.showDialog();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				progressDialog.hideDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				FtnnLog.v("WebPayImpl", "onCaptureAcDisplayUrl, onSuccess: [ " + "statusCode="
						+ statusCode + ", " + "response=" + response + "]");
				// The subclass receives both the URL and the parsed JSON and decides the outcome
				// from them.
				handleDisplayUrlResult(displayUrl, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				FtnnLog.v("WebPayImpl", "onCaptureAcDisplayUrl, onFailure: [ " + "statusCode="
						+ statusCode + ", " + "errorResponse=" + errorResponse + "]");
				onDisplayUrlFailed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.v("WebPayImpl", "onCaptureAcDisplayUrl, onFailure: [ " + "statusCode="
						+ statusCode + ", " + "responseString=" + responseString + "]");
				// Both failure overloads, with a JSON error body or with plain text, end in the
				// same 3003 delivery.
				onDisplayUrlFailed();
			}

			private void onDisplayUrlFailed() {
				PayResult result = new PayResult(channelId, 3003,
						PayResult.getMessage(activity, 3003), orderId,
						null, 1);
				deliverResult(result, PayFlow.DisplayMode.SHOW);
			}
		});
	}

	/**
	 * Called only from the success callback of fetchDisplayUrl, with the JSON body as received.
	 */
	abstract protected void handleDisplayUrlResult(String displayUrl, JSONObject response);

}
