/*
 * Fetches the payment configuration from the server, saves it in a property store and hands it to
 * a callback. preload runs silently, while loadWithContext can show a progress dialog. Both end in
 * requestConfig, whose reply goes to onConfigFetched on success or to fallbackToLocal on any
 * failure. On a failure outside preloading, the last saved config is read back from the store and
 * reported as loaded. The callback, the preloading flag and the dialog are shared fields, so a
 * later call replaces what an earlier, still-running request will use.
 */
package cn.m4399.recharge.paycore;

import android.content.Context;

import cn.m4399.recharge.RechargeSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PayConfigLoader {
	private static PayConfigLoader instance;

	public static PayConfigLoader getInstance() {
		if (instance == null) {
			instance = new PayConfigLoader();
		}
		return instance;
	}

	public static interface ConfigCallback {
		void onLoaded(JSONObject payConfig);

		void onError(int error, String errorMessage);
	}

	private boolean preloading;
	private boolean loaded;
	/**
	 * Starts as a no-op and is only ever replaced by a non-null callback, so the response handlers
	 * can call it without a null check.
	 */
	private ConfigCallback callback = new ConfigCallback() {
		@Override
		public void onLoaded(JSONObject payConfig) {
		}

		@Override
		public void onError(int error, String errorMessage) {
		}
	};
	private MyProgressDialog progressDialog;
	private PropertyUtils configStore;
	// The payment config.
	private JSONObject payConfig;

	private PayConfigLoader() {
		loaded = false;
	}

	public JSONObject getPayConfig() {
		return payConfig;
	}

	public void setPayConfig(JSONObject payConfig) {
		this.payConfig = payConfig;
	}

	public void preload(ConfigCallback callback) {
		preloading = true;
		if (callback != null) {
			this.callback = callback;
		}

		requestConfig();
	}

	// Fetches rec config from server.
	public void loadWithContext(Context context, boolean preload,
			ConfigCallback callback) {
		// A null callback keeps whichever callback was set before, and a null context keeps any
		// dialog made by an earlier call.
		this.preloading = preload;
		if (callback != null) {
			this.callback = callback;
		}
		if (context != null) {
			progressDialog = MyProgressDialog.create(context,
					FtnnRes.RStringStr("m4399_rec_on_fetching_config"));
		}

		requestConfig();
	}

	/**
	 * Requests the server to fetch the rec config.
	 */
	public void requestConfig() {
		// The store is opened here, so saveProperty and readLocalConfig depend on requestConfig
		// having run first.
		configStore = new PropertyUtils(AppEnvironment.getAppContext(),
				"rec_sdk", "pay_config");
		final AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("game_union", RechargeSettings.getSettings().getGameUnion());

		FtnnLog.v("PayConfig", "preload: " + preloading
				+ ", load rec config params: " + params);
		client.post("http://pay.example/pay/sdk_pay_notify.php?ac=paycon",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();

						// The dialog is shown and hidden only for a non-preload request that was
						// given a context.
						if (!preloading && progressDialog != null) {
							progressDialog.showDialog();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();

						if (!preloading && progressDialog != null) {
							progressDialog.hideDialog();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						FtnnLog.v("PayConfig", "load rec config, onSuccess: "
								+ "[ statusCode=" + statusCode + ", response="
								+ response + "]");
						// A null body is handled the same way as a network failure.
						if (response != null) {
							onConfigFetched(response);
						} else {
							fallbackToLocal();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						FtnnLog.v("PayConfig", "load rec config, onFailure: "
								+ "[ statusCode=" + statusCode
								+ ", errorResponse=" + errorResponse + "]");
						fallbackToLocal();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						FtnnLog.v("PayConfig", "load rec config, onFailure: "
								+ "[ statusCode=" + statusCode
								+ ", responseString=" + responseString + "]");
						fallbackToLocal();
					}
				});
	}

	/**
	 * Callback of rec config loader.
	 */
	private void onConfigFetched(JSONObject data) {
		// The version is saved only when present and non-empty, whether or not the config itself
		// is usable.
		String version = data.optString("version");
		if (!StringUtils.isEmpty(version)) {
			saveProperty("pay_config_version", version);
		}

		// save rec info to file and prefetch the image.
		payConfig = data.optJSONObject("pay_config");
		if (payConfig != null) {
			saveProperty("pay_config_content", payConfig.toString());
			preloadIcons();
		} else {
			// A reply without the config is a failed fetch.
			fallbackToLocal();
			return;
		}
		// loaded is set and onLoaded called only after the config was saved and its icons were
		// queued.
		loaded = true;

		callback.onLoaded(payConfig);
	}

	private void preloadIcons() {
		// Preload ICOs for payment.
		ImageLoader loader = AppEnvironment.getImageLoader();
		DisplayImageOptions options = AppEnvironment.getDisplayOptions();
		// Each icon is loaded with a null listener only to fill the memory and disk caches chosen
		// by the display options, so later displays of the same URL can come from cache.
		for (Iterator<String> i = payConfig.keys(); i.hasNext();) {
			// An entry that is not an object has no icon.
			JSONObject entry = payConfig.optJSONObject(i.next());
			if (entry != null)
				loader.loadImage(entry.optString("ico_url"), options, null);
		}
	}

	/**
	 * Fallback to local config.
	 */
	private void fallbackToLocal() {
		// When not preloading, use the locally stored config if there is one.
		if (!preloading) {
			// The stored copy is passed to the callback but not assigned to payConfig, so
			// getPayConfig still returns whatever it held before. The try also catches exceptions
			// thrown by the callback itself.
			try {
				JSONObject localStored = readLocalConfig("pay_config_content");
				if (localStored != null) {
					callback.onLoaded(localStored);
				} else {
					callback.onError(3008,
							FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A preload failure reports error 3008 without looking at the stored copy.
			callback.onError(3008,
					FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
		}
	}

	/**
	 * Saves the content into file.
	 */
	private void saveProperty(String key, String value) {
		configStore.setProperty(key, value);
	}

	/**
	 * Returns null both when the key is missing and when the stored text is not valid JSON.
	 */
	private JSONObject readLocalConfig(String key) {
		String local = configStore.getProperty(key, null);
		FtnnLog.v("PayConfig", "read local rec config: " + local);
		if (local != null) {
			try {
				return new JSONObject(local);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
