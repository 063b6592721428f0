/*
 * Logs the current user out locally and then on the server, reporting a result code to the init
 * listener unless silent. With no session state there is nothing to revoke, so clearLocalAccount
 * alone reports code 2 and no request is sent. Otherwise the local account is cleared, the state
 * and device description are posted to the logout endpoint, and notifyLogout maps the reply to a
 * code.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.support.InitListenerHolder;
import cn.m4399.operate.support.SdkEnvironment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LogoutHelper {

    /**
     * Sign out account internally to clean local profiles, then sign out on the server and
     * notify the listener with the result.
     *
     * @param quiting Passed on to the logout listener.
     * @param silent  Whether not to notify the listener.
     */
    public static void logout(boolean quiting, boolean silent) {
        SdkEnvironment session = SdkEnvironment.getInstance();
        // Must be read before clearLocalAccount, which clears the session user through
        // AccountManager.clearCurrentAccount and would leave nothing to send.
        String state = session.getUserInfo().getState();

        clearLocalAccount(quiting, silent);
        if (StringUtils.isEmpty(state)) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams parameters = new RequestParams();
        parameters.put("device", session.getJsonWithUid());
        parameters.put("state", state);

        FtnnLog.v("LogoutHelper", "logout, params: " + parameters);

        client.post("https://m.api.example/openapi/oauth-out.html", parameters,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v("LogoutHelper", "onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");

                        // Code mapping: "100" with result "true" gives 32, "100" with any other
                        // result 33, "95" gives 2, any other code or a null body 35; the request
                        // failures below give -2.
                        if (response != null) {
                            String code = response.optString("code");
                            String result = response.optString("result");
                            if ("100".equals(code)) {
                                if (result.equals("true")) {
                                    notifyLogout(32);
                                } else {
                                    notifyLogout(33);
                                }
                            } else if ("95".equals(code)) {
                                notifyLogout(2);
                            } else {
                                notifyLogout(35);
                            }
                        } else {
                            notifyLogout(35);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        FtnnLog.v("LogoutHelper", "onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        notifyLogout(-2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        FtnnLog.v("LogoutHelper", "onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        notifyLogout(-2);
                    }

                    // Uses the quiting and silent values captured from the logout call; when
                    // silent no code reaches the listener, though the local account has already
                    // been cleared.
                    private void notifyLogout(int code) {
                        if (!silent) {
                            InitListenerHolder.getInstance().getListener()
                                    .onUserAccountLogout(quiting, code);
                        }
                    }
                });
    }

    private static void clearLocalAccount(boolean quiting, boolean silent) {
        SdkEnvironment session = SdkEnvironment.getInstance();

        // An empty state means no user is logged in: only the listener is told, with code 2, and
        // the logged-in flag is left untouched.
        if (StringUtils.isEmpty(session.getUserInfo().getState())) {
            FtnnLog.v("LogoutHelper", "logout, not logging: " + session.getUserInfo());
            if (!silent) {
                InitListenerHolder.getInstance().getListener().onUserAccountLogout(quiting,
                        2);
            }
        } else {
            // Clears the session user and the logged-in flag; setLoggedIn(false) posts the message
            // that hides the control hub only on a change from logged in.
            AccountManager.clearCurrentAccount();
            AccountManager.setLoggedIn(false);
        }
    }
}
