/*
 * Fetches a personal message for the logged-in user from the server and reports the outcome to
 * registered StateListeners as a numeric state. refreshMessages first clears the message and
 * broadcasts state 3, then posts the device JSON and user state; the suffix of the reply's code
 * decides whether a message is stored and which state is broadcast. For replies whose code ends in
 * "61", a per-user pair of timestamps in the "setting" SharedPreferences decides whether the
 * message counts as new. resetAndMarkOnline posts the same request, but writes both timestamps to
 * the server's time so that this message counts as shown.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateCenter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalMessageCenter {
	private List<StateListener> listeners = new ArrayList<StateListener>();
	private static String message = null;
	/**
	 * Holds the last state sent to listeners; isAlreadyShown writes it as a side effect before
	 * notifyStateChanged reads it.
	 */
	private int state = 3;
	private final String timeStampKey = "PersonalMessageTimeStampJson";

	/**
	 * Built eagerly when the class loads, so it captures whatever context SdkEnvironment holds at
	 * that moment; SdkEnvironment.init has to have run first for the preference reads below to
	 * work.
	 */
	private static PersonalMessageCenter instance = new PersonalMessageCenter(
			SdkEnvironment.getInstance().context);

	Context mContext;

	public String getMessage() {
		if (message == null) {
			return "";
		}
		return message;
	}

	private PersonalMessageCenter(Context context) {
		mContext = context;
	}

	public static PersonalMessageCenter getInstance() {
		return instance;
	}

	public void addListener(StateListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(StateListener listener) {
		listeners.remove(listener);
	}

	public void refreshMessages() {
		resetState();
		fetchMessages();
	}

	/**
	 * Broadcasts state 3 and clears the updated flag without changing the state field, so a later
	 * notify sends whatever value that field then holds.
	 */
	private void resetState() {
		message = null;
		for (StateListener listener : listeners) {
			listener.onStateChanged(3);
		}
		SdkEnvironment.getInstance().setPersonalMessageUpdated(false);
	}

	public void resetAndMarkOnline() {
		resetState();
		markUserOnline();
	}

	private void fetchMessages() {
		// Nothing is requested when no user is logged in, so listeners stay at state 3.
		if (OperateCenter.getInstance().isLogin()) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.add("device", SdkEnvironment.getInstance()
					.getJsonWithUid());
			params.add("state", SdkEnvironment.getInstance()
					.getUserInfo().getState());
			client.post("https://m.sdkapi.example/openapi/complaint-newInformation"
					+ ".html?", params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						String returnStatusCode = (String) response.get("code");
						// Only the code's suffix is tested, in this order: "59" or "60" leave
						// everything as reset, "100" always shows the result data with state 2,
						// and "61" shows it only when isAlreadyShown reports the timestamp as new;
						// any other code is ignored.
						if (returnStatusCode.endsWith("59")
								|| returnStatusCode.endsWith("60")) {
							return;
						}
						else if (returnStatusCode.endsWith("100")) {
							message = (String) response.getJSONObject("result")
									.get("data");
							state = 2;
							notifyStateChanged();

						}
						else if (returnStatusCode.endsWith("61")) {
							JSONObject resultBean = response
									.getJSONObject("result");
							String time = (String) resultBean.get("time");
							// isAlreadyShown also sets state, and notifyStateChanged then
							// broadcasts that value.
							if (!isAlreadyShown(time)) {
								message = (String) resultBean.get("data");
								notifyStateChanged();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable,
							errorResponse);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
				}
			});
		}
	}

	/**
	 * Sends the current state to every listener and raises the updated flag on SdkEnvironment.
	 */
	private void notifyStateChanged() {
		for (StateListener listener : listeners) {
			listener.onStateChanged(state);
		}
		SdkEnvironment.getInstance().setPersonalMessageUpdated(true);
	}

	/**
	 * 对比本地记录的时间戳，返回true表示刷新时间戳与展示时间戳均与本次相同
	 */
	private boolean isAlreadyShown(String time) {
		// The stored value is a JSON object keyed by user name, and each entry is an array of
		// [last refresh time, last shown time]. If no object is stored, it writes ["",""] for this
		// user and returns false with state 2. If this user has no entry, it returns false with
		// state 2 and writes nothing. A time that differs from the refresh time is saved as the
		// new refresh time, with state 2. A matching refresh time gives state 1 and returns true
		// only if the shown time matches as well.
		SharedPreferences sp = mContext.getApplicationContext()
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		String key = SdkEnvironment.getInstance().getUserInfo().getName();
		try {
			JSONObject newTimeStampJson = new JSONObject();
			JSONObject personalCenterTimeStampJson;
			JSONArray pcTimeStampJsonArray;
			// 读取序列化存储在本地的TimeStampJson,Object[0]表示上一次刷新时间戳,Object[1]表示上一次展示时间戳
			if (sp.contains(timeStampKey)) {
				String temp = sp.getString(timeStampKey, "");
				personalCenterTimeStampJson = new JSONObject(temp);
				if (!personalCenterTimeStampJson.isNull(key)
						&& personalCenterTimeStampJson.optJSONArray(key) != null) {
					pcTimeStampJsonArray = (JSONArray) personalCenterTimeStampJson
							.get(key);
				} else {
					state = 2;
					return false;
				}
			} else {
				if (newTimeStampJson.optJSONArray(key) == null) {
					SharedPreferences.Editor editor = sp.edit();
					JSONArray ja = new JSONArray();
					ja.put(0, "");
					ja.put(1, "");
					newTimeStampJson.put(key, ja);
					editor.putString(timeStampKey,
							newTimeStampJson.toString());
					editor.commit();
				}
				state = 2;
				return false;
			}
			// 上次刷新的时间戳
			String ts0 = (String) pcTimeStampJsonArray.get(0);
			// 上次展示的时间戳
			String ts1 = (String) pcTimeStampJsonArray.get(1);
			// 上次刷新的时间戳与本次相同，则对比上次展示的时间戳;
			if (ts0.equals(time)) {
				// 展示的时间戳与本次不同
				if (!ts1.equals(time)) {
					state = 1;
					return false;
				} else {
					// 展示的时间戳也与本次相同
					state = 1;
					return true;
				}

			} else {
				// 产生了新的刷新的时间戳，记录到本地
				SharedPreferences.Editor editor = sp.edit();
				// Example: stored ["t1","t1"] and a reply time "t2" saves ["t2","t1"] and shows
				// the message with state 2. A second "t2" reply then takes the branch above with
				// state 1 and shows it again, until markUserOnline stores a pair equal to that
				// time.
				pcTimeStampJsonArray.put(0, time);
				personalCenterTimeStampJson.put(key, pcTimeStampJsonArray);
				editor.putString(timeStampKey,
						personalCenterTimeStampJson.toString());
				editor.commit();
				state = 2;
				return false;
			}

		} catch (JSONException e) {
			// Any JSON parse error falls through to state 2 and false, so the message is shown.
			e.printStackTrace();
		}

		state = 2;
		return false;
	}

	/**
	 * Unlike fetchMessages, this posts without first checking whether a user is logged in.
	 */
	private void markUserOnline() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("device", SdkEnvironment.getInstance().getJsonWithUid());
		params.add("state", SdkEnvironment.getInstance().getUserInfo()
				.getState());
		FtnnLog.v("PersonalMessageCenter", "markUserState2OnlineState: "
				+ params);
		client.post("https://m.sdkapi.example/openapi/complaint-newInformation"
				+ ".html?", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				FtnnLog.v("PersonalMessageCenter", "onSuccess: " + response);

				try {
					String code = (String) response.get("code");
					if (code.endsWith("61")) {
						JSONObject json = response.getJSONObject("result");
						String timeStamp = (String) json.get("time");
						SharedPreferences sp = mContext
								.getApplicationContext().getSharedPreferences(
										"setting", Context.MODE_PRIVATE);
						// The "{}" default lets the first write start a fresh object; entries for
						// other users are kept, and only this user's pair is replaced.
						String temp = sp.getString(timeStampKey, "{}");
						String key = SdkEnvironment.getInstance()
								.getUserInfo().getName();
						JSONObject personalCenterTimeStampJson = new JSONObject(
								temp);
						SharedPreferences.Editor editor = sp.edit();
						// Both slots get the same time, so isAlreadyShown returns true for that
						// time until the server sends a newer one.
						JSONArray pcTimeStampJsonArray = new JSONArray();
						// 两个时间戳 置成相同，并记录在本地;
						pcTimeStampJsonArray.put(0, timeStamp);
						pcTimeStampJsonArray.put(1, timeStamp);
						personalCenterTimeStampJson.put(key,
								pcTimeStampJsonArray);
						editor.putString(timeStampKey,
								personalCenterTimeStampJson.toString());
						editor.commit();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.v("PersonalMessageCenter", "onFailure: "
						+ responseString + ", " + throwable.getMessage());
			}
		});

	}

	/**
	 * Receives the numeric state: 3 on reset, and 1 or 2 once a message has been chosen for
	 * display.
	 */
	public interface StateListener {
		public void onStateChanged(int state);
	}
}
