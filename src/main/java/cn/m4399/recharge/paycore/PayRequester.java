/*
 * Sends one API request described by an ApiRequest, turns its JSON reply into a typed result and
 * reports it through a RequestCallback. Outside retry mode, a reply with stat request_unusual
 * opens a captcha dialog, and a passed check sends the original request again. Mode flags are
 * bits: silent mode hides the progress dialog, and retry mode turns the captcha case into a plain
 * error. Failures reach the callback with code 3002 for transport errors and 3009 for
 * server-reported errors.
 */
package cn.m4399.recharge.paycore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.m4399.recharge.a.request.ApiRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.CaptchaDialog;
import cn.m4399.recharge.ui.widget.MessageToast;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.apache.http.Header;
import org.json.JSONObject;

public class PayRequester<Type> {
	/**
	 * Mode values are bit flags tested with a mask, so 6 means both silent and retry; MODE_DEFAULT
	 * sets neither bit.
	 */
	public static int MODE_SILENT = 2;
	public static int MODE_RETRY = 4;
	public static int CODE_SUCCESS = 0;

	public static int MODE_DEFAULT = 1;

	private PersistentCookieStore cookieStore;
	private CaptchaDialog captchaDialog;
	private MyProgressDialog progressDialog;
	private ApiRequest<Type> requestSpec;
	private String message;
	private Context mContext;
	private RequestCallback<Type> callback;
	/**
	 * Starts at 0 and is changed only by startWithMode, so start() reuses the mode of any earlier
	 * startWithMode call on the same object.
	 */
	private int mode;

	public PayRequester(Context context, ApiRequest<Type> spec,
			RequestCallback<Type> callback) {
		mContext = context;
		requestSpec = spec;
		this.callback = callback;
		cookieStore = new PersistentCookieStore(context);
		// The dialog is built with a loading text, which sendRequest then overwrites with the
		// caller's message.
		progressDialog = MyProgressDialog.create(mContext,
				FtnnRes.RStringStr("m4399_rec_on_loading"));
	}

	public void start(String message) {
		this.message = message;

		sendRequest();
	}

	public void startWithMode(int mode, String message) {
		this.message = message;
		this.mode = mode;

		sendRequest();
	}

	public void sendRequest() {
		progressDialog.setMessage(message);

		final AsyncHttpClient client = new AsyncHttpClient();
		FtnnLog.v("PayRequest", "requestImpl params: {" + requestSpec.getUrl()
				+ "; " + requestSpec.getParams() + "}");
		client.post(requestSpec.getUrl(), requestSpec.getParams(),
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();

						if (!isSilentMode(mode)) {
							progressDialog.showDialog();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();

						if (!isSilentMode(mode)) {
							progressDialog.hideDialog();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						FtnnLog.v("PayRequest",
								"requestImp, onSuccess: " + "[ statusCode="
										+ statusCode + ", response=" + response
										+ "]");
						// A null body is reported as failure code 3002 with an empty message.
						if (response != null) {
							handleResponse(response);
						} else {
							notifyResult(false, 3002, "");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						FtnnLog.v(
								"PayRequest",
								"requestImp, onFailure: " + "[ statusCode="
										+ statusCode + ", errorResponse="
										+ errorResponse + "]");
						notifyResult(false, 3002, throwable.getMessage());
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						FtnnLog.v(
								"PayRequest",
								"requestImp, onFailure: " + "[ statusCode="
										+ statusCode + ", responseString="
										+ responseString + "]");
						notifyResult(false, 3002, throwable.getMessage());
					}
				});
	}

	private void handleResponse(JSONObject response) {
		String stat = response.optString("stat");
		// Only stat success reaches the callback directly. It skips notifyResult, so
		// requestSpec.onFinish runs only for failures.
		if ("success".equals(stat)) {
			callback.onResult(true, CODE_SUCCESS, null,
					requestSpec.parseResponse(response));
		} else {
			String msg = response.optString("msg");
			FtnnLog.d("PayRequest", "onRequestSuccess, but order error: " + msg);
			if ("error".equals(stat)) {
				notifyResult(false, 3009, msg);
			} else if ("request_unusual".equals(stat)) {
				// In retry mode the captcha is not shown again, and the reply is treated as an
				// ordinary error with code 3009.
				if (isRetryMode(mode)) {
					notifyResult(false, 3009, msg);
				} else {
					showCaptcha();
				}
			} else {
				notifyResult(false, 3009, msg);
			}
		}
	}

	/**
	 * Notifies the request spec before the callback, and always passes null data.
	 */
	private void notifyResult(boolean success, int result, String message) {
		requestSpec.onFinish(success, result);
		callback.onResult(success, result, message, null);
	}

	private void showCaptcha() {
		// The dialog is created once and reused. The listeners are set again on each call,
		// replacing the earlier ones.
		if (captchaDialog == null) {
			captchaDialog = new CaptchaDialog(mContext);
		}
		captchaDialog.setOnRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captchaDialog.startRefreshing();
				fetchCaptchaImage();
			}
		});
		captchaDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkCaptcha(captchaDialog.getInputCode());
			}
		});
		// The image is fetched right after the dialog is shown, and again on each refresh click.
		captchaDialog.show();
		fetchCaptchaImage();
	}

	private void fetchCaptchaImage() {
		// request the captcha image
		final AsyncHttpClient client = new AsyncHttpClient();
		// Both captcha requests share this store, so cookies set by the image response go out with
		// the check.
		client.setCookieStore(cookieStore);
		String[] allowedTypes = new String[] { "image/png", "image/jpeg" };
		client.post("https://pay.example/pay/sdk_pay_notify.php?ac=captcha",
				new BinaryHttpResponseHandler(allowedTypes) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] imageData) {
						Bitmap bitmapCaptcha = null;
						// A null body leaves the bitmap null, which is still passed to the dialog.
						if (imageData != null) {
							bitmapCaptcha = BitmapFactory.decodeByteArray(
									imageData, 0, imageData.length);
						}

						if (captchaDialog != null) {
							captchaDialog.setCaptchaImage(bitmapCaptcha);
							captchaDialog.setState(4);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binaryData, Throwable error) {
						showToast(getLocalizedString("m4399_rec_id_refresh_no_network"));
					}
				});
	}

	private void checkCaptcha(String captcha) {
		final AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = requestSpec.getParams();
		// The captcha is sent together with the request's own parameters.
		params.put("captcha", captcha);
		FtnnLog.v("PayRequest", "checkIdCode params: " + params);
		client.setCookieStore(cookieStore);
		client.post("https://pay.example/pay/sdk_pay_notify.php?ac=checkcap",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						FtnnLog.v("PayRequest",
								"checkIdCode, onSuccess: " + "[ statusCode="
										+ statusCode + ", errorResponse="
										+ response + "]");

						if (response != null) {
							String stat = response.optString("stat");
							// Any stat other than success counts as a wrong code and resets the
							// dialog to state 0 for another try. Network problems only show a
							// toast and leave the dialog as it is.
							if (stat.equals("success")) {
								onCaptchaPassed();
							} else {
								onCaptchaFailed();
							}
						} else {
							showToast(getLocalizedString("m4399_rec_id_fail_no_network"));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						showToast(getLocalizedString("m4399_rec_id_fail_no_network"));
						FtnnLog.v(
								"PayRequest",
								"checkIdCode, onFailure: " + "[ statusCode="
										+ statusCode + ", errorResponse="
										+ errorResponse + "]");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						showToast(getLocalizedString("m4399_rec_id_fail_no_network"));
						FtnnLog.v(
								"PayRequest",
								"checkIdCode, onFailure: " + "[ statusCode="
										+ statusCode + ", responseString="
										+ responseString + "]");
					}
				});
	}

	/**
	 * Closes the captcha dialog and sends the request again.
	 */
	private void onCaptchaPassed() {
		// The repeated request uses the same message and mode, so a second request_unusual reply
		// opens the captcha again unless retry mode is set.
		captchaDialog.dismiss();

		sendRequest();
	}

	private void onCaptchaFailed() {
		captchaDialog.setState(0);
	}

	private void showToast(String msg) {
		MessageToast.show(mContext, msg, 2000);
	}

	private boolean isSilentMode(int mode) {
		// With MODE_SILENT at 2, a mode of 3 gives 2 & 3 = 2 and is silent, while a mode of 1
		// gives 0.
		return (MODE_SILENT & mode) == MODE_SILENT;
	}

	private boolean isRetryMode(int mode) {
		return (MODE_RETRY & mode) == MODE_RETRY;
	}

	private String getLocalizedString(String key) {
		return FtnnRes.RStringStr(key);
	}

	public interface RequestCallback<Type> {
		void onResult(boolean result, int resultCode, String resultMessage,
				Type resultData);
	}
}
