/*
 * Moves a login left by an older SDK configuration into the current session. refresh reads an
 * encoded value from a private preferences file, takes a credential from it, and wipes that file
 * whenever it could be opened. When a credential was found, exchangeToken posts it with the device
 * description to the migration endpoint. A reply with code "100" flows into handleMigratedToken,
 * which stores the returned user in SdkEnvironment and marks the account as logged in; every other
 * outcome is only logged.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.support.SdkEnvironment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class AccountRefresher {

    /**
     * The application context comes from the OperateCenter configuration when the object is built,
     * so that configuration has to be available before an AccountRefresher is constructed.
     */
    private Context appContext = OperateCenter.getInstance().getConfig().getAppContext();

    public AccountRefresher(Context context) {

    }

    /**
     * Migrates the token stored by the old sdk, if any, and then clears the old config.
     */
    public void refresh() {
        String uid = null;
        SharedPreferences sp = null;
        try {
            sp = appContext.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);
            // A missing "userinfo" entry makes getString return null and the chained call throw,
            // and text that is not valid URL-safe Base64 also throws; both land in the catch below
            // and leave uid null.
            byte[] decoded = Base64.decode(sp.getString("userinfo", null).getBytes(), Base64.URL_SAFE);
            String raw = new String(decoded);
            // Keeps the final 32 characters of the decoded text; a decoded string shorter than 32
            // gives a negative start index, throws, and is treated as no old token.
            uid = raw.substring(raw.length() - 32, raw.length());
        } catch (Exception e) {
            // Unable to migrate uid
            FtnnLog.w("TokenExchanger", "Unable to read old sdk token");
        }
        if (uid != null) {
            // Only if old sdk exists, we exchange the uid.
            exchangeToken(uid);
        }
        // Remove the old config
        if (sp != null) {
            // The old preferences are cleared whether or not a token was found, and before the
            // asynchronous exchange answers, so each stored value is tried at most once.
            sp.edit().clear().commit();
        }
    }

    private void exchangeToken(String accessToken) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams parameters = new RequestParams();
        parameters.put("device", SdkEnvironment.getInstance().getJsonWithUid());
        parameters.put("accessToken", accessToken);

        FtnnLog.v("TokenExchanger", "exchangeToken");

        client.post("https://m.api.example/openapi/oauth-migrate.html", parameters,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (response != null && response.optString("code").equals("100")) {
                            handleMigratedToken(response.optJSONObject("result"));
                        } else {
                            FtnnLog.d("TokenExchanger", "Unable to exchange token...");
                            FtnnLog.v("TokenExchanger", "onSuccess: [ statusCode=" + statusCode
                                    + ", response=" + response + "]");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        FtnnLog.d("TokenExchanger", "Unable to exchange token...");
                        FtnnLog.v("TokenExchanger", "onSuccess: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        FtnnLog.d("TokenExchanger", "Unable to exchange token...");
                        FtnnLog.v("TokenExchanger", "onSuccess: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                    }
                });
    }

    private void handleMigratedToken(JSONObject result) {
        // The migrated user is accepted only when the result carries both a non-empty state and a
        // non-empty uid.
        if (StringUtils.isEmpty(result.optString("state"))
                || StringUtils.isEmpty(result.optString("uid"))) {
            return;
        }

        // The new UserInfo keeps the server tag of the current session user; setLoggedIn(true)
        // then posts the message that shows the control hub on the main thread.
        saveUserInfo(new UserInfo(result, SdkEnvironment.getInstance().getUserInfo().getServer()));
        AccountManager.setLoggedIn(true);
    }

    private void saveUserInfo(UserInfo user) {
        SdkEnvironment.getInstance().setUserInfo(user);
    }
}
