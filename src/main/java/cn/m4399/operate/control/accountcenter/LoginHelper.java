/*
 * Validates the stored login against the server and reports the outcome through a
 * ValidateCallback. validate decides from the stored uid and state and the silent flag whether to
 * answer at once or to call fetchLoginUrl, which posts the stored state, code, device description
 * and cached account names. The response handler routes to handleResponse or handleRequestError;
 * success paths end in saveUserInfo, which marks the account as logged in, stores the user in
 * SdkEnvironment and calls onValidateSuccess, while server rejections (98 or 99) clear the current
 * account. The context, silent and showProgress fields and the callback are set by validate and
 * read later by the asynchronous handlers.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.support.AccountStore;
import cn.m4399.operate.support.SdkEnvironment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * This helper hosts login codes which helps to login in the internal.
 */
public class LoginHelper {

    /**
     * Created anew by every fetchLoginUrl call; shown in onStart only when showProgress is set and
     * hidden in onFinish whichever way the request ends.
     */
    private MyProgressDialog progressDialog;
    private boolean silent;
    boolean showProgress;

    /**
     * Callback to get result of the validation.
     */
    public interface ValidateCallback {

        /**
         * If login is successful, it will be called with an User object.
         *
         * @param user The user object with some info.
         */
        void onValidateSuccess(User user);

        /**
         * If login is failed, it will be called.
         *
         * @param code -1 if the stored credential is empty while validating silently, the server
         *             code (98 or 99) if the server rejects the credential, or the HTTP status
         *             (-2 for an empty response) if the request fails
         * @param msg  The result returned by the server, or null
         */
        void onValidateFailed(int code, String msg);
    }

    /**
     * No-op default so the code can call the callback without null checks; a validate call with a
     * null listener keeps whichever callback the previous call installed.
     */
    private ValidateCallback callback = new ValidateCallback() {
        @Override
        public void onValidateSuccess(User user) {

        }

        @Override
        public void onValidateFailed(int code, String msg) {

        }
    };

    private Context context;

    /**
     * Validate account.
     *
     * @param activity The activity which the login interface need to be supported.
     * @param silently Whether to login silently without an login window.
     * @param listener The listener to callback the required data.
     */
    public void validate(Context activity, boolean silently, ValidateCallback listener) {
        this.context = activity;
        silent = silently;

        if (listener != null) {
            callback = listener;
        }

        UserInfo usr = SdkEnvironment.getInstance().getUserInfo();
        // Case table: no uid or state and silent fails at once with -1; no uid or state and
        // interactive requests with a progress dialog; both present, interactive and already
        // logged in succeeds at once without a request; both present otherwise requests without
        // the dialog.
        if (StringUtils.isEmpty(usr.getUid()) || StringUtils.isEmpty(usr.getState())) {
            if (silently) {
                callback.onValidateFailed(-1, null);
            } else {
                showProgress = true;
                fetchLoginUrl();
            }
        } else {
            if (!silently && OperateCenter.getInstance().isLogin()) {
                callback.onValidateSuccess(usr.toUser());
            } else {
                showProgress = false;
                fetchLoginUrl();
            }
        }
    }

    private void fetchLoginUrl() {
        AsyncHttpClient client = new AsyncHttpClient();
        UserInfo usr = SdkEnvironment.getInstance().getUserInfo();
        progressDialog = MyProgressDialog.create(context,
                FtnnRes.RStringStr("m4399_ope_fetching_login_url"));
        RequestParams parameters = new RequestParams();
        parameters.put("device", SdkEnvironment.getInstance().getJsonWithUid());
        parameters.put("state", usr.getState());
        parameters.put("code", usr.getCode());
        parameters.put("usernames", AccountStore.getInstance().getAccountsString());
        parameters.put("topbar", "true");
        FtnnLog.v("LoginValidator", "validateOnServer: {" + silent
                + ", https://m.api.example/openapi/oauth.html, " + parameters + "}");

        client.post("https://m.api.example/openapi/oauth.html", parameters,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (showProgress) {
                            progressDialog.showDialog();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        progressDialog.hideDialog();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v("LoginValidator", "validateOnServer, onSuccess: [ statusCode="
                                + statusCode + "]");
                        // A successful status with a null JSON body is reported like a request
                        // error with status -2.
                        if (response == null) {
                            handleRequestError(-2);
                        } else {
                            handleResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        FtnnLog.v("LoginValidator", "validateOnServer, onFailure: [ statusCode="
                                + statusCode + ", response=" + errorResponse + "]");
                        handleRequestError(statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        FtnnLog.v("LoginValidator", "validateOnServer, onFailure: [ statusCode="
                                + statusCode + ", responseString=" + responseString + "]");
                        handleRequestError(statusCode);
                    }
                });
    }

    private void handleResponse(JSONObject response) {
        // Only a code of 100 together with a result object counts as success; 98 and 99 are
        // rejections, and anything else is reported with its code and no message.
        int code = StringUtils.str2Int(response.optString("code"), 0);
        JSONObject result = response.optJSONObject("result");
        if (100 == code && result != null) {
            // Works on a copy of the session user so the stored one is replaced only in
            // saveUserInfo; a null state or code in the result keeps the old value, a null nick or
            // bound phone becomes an empty string, and the remaining fields are overwritten
            // through optString, which yields an empty string when a key is absent.
            UserInfo user = SdkEnvironment.getInstance().getUserInfo().copy();
            user.setState(result.isNull("state") ? user.getState() : result.optString("state"));
            user.setCode(result.isNull("code") ? user.getCode() : result.optString("code"));
            user.setNick(result.isNull("nick") ? "" : result.optString("nick"));
            user.setUid(result.optString("uid"));
            user.setBindedPhone(result.isNull("bindedphone") ? "" : result.optString("bindedphone"));
            user.setName(result.optString("username"));
            user.setAvatar(result.optString("avatar_middle"));
            user.setAccessToken(result.optString("access_token"));
            saveUserInfo(user);
        } else if (99 == code || 98 == code) {
            // For these codes the result field is passed on as a string; LoginHelper2 inspects it,
            // for example opening the web login activity when it starts with the OAuth2 login
            // address.
            reportFailure(code, response.optString("result"));
        } else {
            FtnnLog.d("LoginValidator", "Unknown code: " + code);
            callback.onValidateFailed(code, null);
        }
    }

    private void saveUserInfo(UserInfo user) {
        // The logged-in flag is set before the user is stored and before the callback, so
        // listeners see isLogin() true when onValidateSuccess runs.
        AccountManager.setLoggedIn(true);
        SdkEnvironment.getInstance().setUserInfo(user);
        callback.onValidateSuccess(new User(user.getUid(), user.getName(), user.getNick(),
                user.getState()));
    }

    private void reportFailure(int code, String url) {
        FtnnLog.d("LoginValidator", "Validate user info failed...");
        AccountManager.setLoggedIn(false);
        // clearCurrentAccount wipes the session user as well, so after a 98 or 99 rejection the
        // next validate finds no uid or state.
        AccountManager.clearCurrentAccount();
        callback.onValidateFailed(code, url);
    }

    private void handleRequestError(int status) {
        // A silent check whose request fails keeps the user logged in from the stored credential
        // when both state and code are present, and fails with the HTTP status otherwise; an
        // interactive check clears the logged-in flag and fails with the status.
        if (silent) {
            UserInfo usr = SdkEnvironment.getInstance().getUserInfo();
            if (StringUtils.isEmpty(usr.getState()) || StringUtils.isEmpty(usr.getCode())) {
                callback.onValidateFailed(status, null);
                return;
            }
            saveUserInfo(usr);
        } else {
            AccountManager.setLoggedIn(false);
            callback.onValidateFailed(status, null);
        }
    }
}
