/*
 * Parses the login result that the web login page passes in through parseLoginResponse and
 * forwards it to LoginHelper2.onLoginFinished, which stores the user and notifies the game's login
 * listener; error descriptions also go to the LoginErrorListener.
 */
package cn.m4399.operate.control.accountcenter;

import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler receives the login response from the login web page and reports the result to
 * the login listener.
 */
public class LoginUrlHandler {

    protected static final String TAG = "LoginUrlHandler";

    private LoginErrorListener mListener = null;

    public interface LoginErrorListener {
        void onLoginError(String errorDescription);
    }

    public void setListener(LoginErrorListener listener) {
        this.mListener = listener;
    }

    @JavascriptInterface
    public void parseLoginResponse(String responseText) {
        // The text itself is masked as "***" in both logs; only whether a response arrived is
        // recorded.
        FtnnLog.v(TAG, "parseLoginResponse: " + (responseText != null ? "***" : null));
        Log.v(TAG, "parseLoginResponse: " + (responseText != null ? "***" : null));
        if (responseText != null) {
            JSONObject responseObject;
            try {
                responseObject = new JSONObject(responseText);
            } catch (JSONException e) {
                // Text that is not valid JSON is dropped without calling either listener or
                // LoginHelper2.
                return;
            }
            if (responseObject.optString("code").equals("100") && responseObject.optJSONObject("result") != null) {
                // Success needs code "100" and a result object; the user is built from that object
                // with the current session's server tag and its account_type, and is reported with
                // code 16.
                UserInfo user = new UserInfo(responseObject.optJSONObject("result"),
                        SdkEnvironment.getInstance().getUserInfo().getServer());
                user.setAccountType(responseObject.optJSONObject("result").optString("account_type"));
                onLoginFinished(true, 16, user);
            } else {
                if (responseObject.has("error") && responseObject
                        .has("error_description")) {
                    try {
                        String errorDescription = responseObject
                                .getString("error_description");
                        mListener.onLoginError(errorDescription);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Every other parsed response reports failure with code 17, after passing
                // error_description to the listener when both error keys exist.
                onLoginFinished(false, 17, null);
            }
        }
    }

    private void onLoginFinished(boolean success, int resultcode, UserInfo user) {
        LoginHelper2.onLoginFinished(success, resultcode, user);
    }
}
