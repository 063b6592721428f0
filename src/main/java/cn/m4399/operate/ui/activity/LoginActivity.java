/*
 * Runs a login in one of two ways and reports the outcome through LoginHelper2.onLoginFinished.
 * onCreate asks the package manager whether an activity in a specific external package handles an
 * OAuth action. If none does, a layout holding a CustomWebFragment loads the login page, and when
 * the callback page loads, injected script passes its body to a LoginUrlHandler. If one does, that
 * activity is started for a result, and the refresh token it returns is exchanged with the server
 * for user info. webFragment and loginUrl are set only on the web path, and progressDialog only on
 * the token-exchange path.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.LoginHelper2;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebFragmentListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

    private MyProgressDialog progressDialog;
    private CustomWebFragment webFragment;
    /**
     * Read from the "login_url" extra, and only on the web path.
     */
    private String loginUrl;

    /** 网页加载状态监听器请在初始化时就设置好 */
    private WebFragmentListener pageListener = new WebFragmentListener() {

        @Override
        public void onPageStarted(CustomWebFragment customFragment, WebView view, String url,
                Bitmap favicon) {
            // A page start whose URL contains the callback address hides the activity; earlier
            // login pages stay visible.
            if (url.contains("https://m.gameapi.example/openapi/oauth-callback.html")) {
                LoginActivity.this.setVisible(false); // 当且仅当跳转时本activity不可见
            }
            super.onPageStarted(customFragment, view, url, favicon);
        }

        @Override
        public void onPageFinished(CustomWebFragment customFragment, WebView view, String url) {
            // Matches the same address as onPageStarted, so the activity is already hidden when
            // the script is issued and the activity is finished.
            if (url.contains("https://m.gameapi.example/openapi/oauth-callback.html")) {
                FtnnLog.d("LoginActivity", "onPageFinished:Finish URL=" + url);
                // 页面离开之前执行JS搜集登录结果并调用JS接口来登录
                view.loadUrl("javascript:"
                        + "window.LoginNativeInterface.parseLoginResponse("
                        + "document.body.innerHTML);");
                LoginActivity.this.finish();
            }
            super.onPageFinished(customFragment, view, url);
        }

        @Override
        public void onClose(CustomWebFragment customFragment) {
            // Closing the web page counts as a failed login with status 18, the same status used
            // for a cancelled or empty SSO result.
            onLoginFinished(false, 18, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the no-title request come before any setContentView, since
        // requestWindowFeature must precede it; here content is set only in the web branch below.
        this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        setRequestedOrientation(OperateCenter.getInstance().getConfig()
                .getOrientation());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题栏

        // OAuth2 Client
        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
        intent.setPackage("com.m4399.gamecenter");
        // An empty result means no activity in that package answers the action, so the web login
        // is used; any match selects the SSO path.
        if (getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_INTENT_FILTERS).size() == 0) {
            FtnnLog.i("LoginActivity", "OAuth2 Login...");
            setContentView(FtnnRes.RLayout("m4399_ope_activity_login"));
            // loginUrl must be read before initLoginWebView, which loads it.
            loginUrl = getIntent().getStringExtra("login_url");
            initLoginWebView();
        }
        else {// SSO Client
            FtnnLog.i("LoginActivity", "SSO Login...");
            FtnnLog.d("LoginActivity", "CLIENT_ID:"
                    + SdkEnvironment.getInstance().getGameInfo().getClientId());
            // The external app receives the game's client id, its channel id under the key
            // "game_id", and the device id.
            intent.putExtra("client_id",
                    SdkEnvironment.getInstance().getGameInfo().getClientId());
            intent.putExtra("game_id",
                    SdkEnvironment.getInstance().getGameInfo().getChannelId());
            intent.putExtra("device_id", SdkEnvironment.getInstance()
                    .getDeviceInfo().getId());

            // The request code is not checked on return; the outcome arrives in onActivityResult.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every outcome except RESULT_OK with non-null data ends with status 18; only that case
        // goes on to the token exchange.
        if (resultCode == RESULT_CANCELED) {// 登录取消
            onLoginFinished(false, 18, null);
        }
        else if (resultCode == RESULT_OK) {
            FtnnLog.d("LoginActivity", "RESULT_CODE:RESULT_OK");

            if (data != null) {
                // Logs only whether a refresh token came back, masking its value.
                FtnnLog.d("LoginActivity",
                        "REFRESH_TOKEN:" + (data.getStringExtra("refresh_token") != null ? "***" : null));
                FtnnLog.d("LoginActivity",
                        "ACCOUNT_TYPE:" + data.getStringExtra("account_type"));
                String refreshToken = data.getStringExtra("refresh_token");
                String accountType = data.getStringExtra("account_type");
                String uid = data.getStringExtra("uid");
                loginByRefreshToken(refreshToken, uid, accountType);
            }
            else {
                FtnnLog.d("LoginActivity", "RESULT_DATA:NULL");
                onLoginFinished(false, 18, null);
            }
        }
        else {
            FtnnLog.d("LoginActivity", "RESULT_CODE:OTHER");
            onLoginFinished(false, 18, null);
        }
    }

    private void loginByRefreshToken(String refreshToken, String uid,
            final String accountType) {
        // The activity is hidden while the exchange runs. The dialog is created here so that
        // onStart and onFinish below can show and hide it.
        setVisible(false);
        progressDialog = MyProgressDialog.create(this,
                FtnnRes.RStringStr("m4399_ope_loading_page"));

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refreshToken);
        // The uid from the SSO result is built into the device JSON sent along with the token.
        params.add("device", SdkEnvironment.getInstance()
                .getJsonWithGivenUid(uid));

        FtnnLog.v("LoginActivity", "SSO LOGIN GETINFO PARAMS: refresh_token=***");
        FtnnLog.v("LoginActivity", "SSO LOGIN GETINFO URL: https://m.gameapi.example/openapi/oauth-getInfoByRefresh.html");

        client.post("https://m.gameapi.example/openapi/oauth-getInfoByRefresh.html", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        FtnnLog.d("LoginActivity",
                                "SSO LOGIN SUCCESS RESULT: " + response);
                        // Success needs the string code "100" and a non-null result object. For
                        // example, code "100" with no result, or code "200", both report status
                        // 17, the same status as an HTTP failure.
                        if (response.optString("code").equals("100") && response.optJSONObject("result") != null) {
                            // The new UserInfo takes its server from the SDK's current user info
                            // and its account type from the SSO result.
                            UserInfo userInfo = new UserInfo(response
                                    .optJSONObject("result"),
                                    SdkEnvironment.getInstance().getUserInfo()
                                            .getServer());
                            userInfo.setAccountType(accountType);
                            onLoginFinished(true, 16, userInfo);
                        }
                        else {
                            onLoginFinished(false, 17, null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        FtnnLog.d("LoginActivity",
                                "SSO LOGIN FAILURE RESULT: " + responseString);
                        onLoginFinished(false, 17, null);
                    }

                    @Override
                    public void onStart() {
                        progressDialog.showDialog();
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        progressDialog.hideDialog();
                        super.onFinish();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回并处理返回
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null) {
            // Only the web path sets webFragment, so on the SSO path back presses do nothing here.
            // super.onKeyDown is not called either, so back never finishes the activity directly.
            webFragment.handleBack();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the progress dialog through its static destroy call when the activity goes
        // away.
        MyProgressDialog.destroy();
    }

    private void initLoginWebView() {
        // The fragment is declared in the layout set in onCreate, so this must run after
        // setContentView; it is looked up by id rather than created.
        webFragment = (CustomWebFragment) getSupportFragmentManager()
                .findFragmentById(FtnnRes.RId("login_webview"));

        webFragment
                .setTitle(FtnnRes.RStringStr("m4399_ope_login_title"));
        webFragment.setCloseText(FtnnRes
                .RStringStr("m4399_ope_back"));
        LoginUrlHandler loginUrlHandler = new LoginUrlHandler();
        loginUrlHandler.setListener(new LoginUrlHandler.LoginErrorListener() {
            @Override
            public void onLoginError(String errorDesc) {
                // A login error closes the activity and shows the description as a long toast,
                // without calling onLoginFinished.
                LoginActivity.this.finish();
                Toast.makeText(LoginActivity.this, errorDesc,
                        Toast.LENGTH_LONG).show();
            }
        });
        webFragment.addJavascriptInterface(loginUrlHandler,
                "LoginNativeInterface");
        // The listener and the JavaScript interface are attached before loadUrl, so the first
        // page's callbacks and the injected script can reach them.
        webFragment.setListener(pageListener);
        webFragment.loadUrl(loginUrl);
    }

    private void onLoginFinished(boolean success, int status, UserInfo userInfo) {
        // Passes the result to LoginHelper2, then closes the activity. Status 16 is passed on
        // success, 17 when the token exchange fails, and 18 on cancel or close.
        LoginHelper2.onLoginFinished(success, status, userInfo);
        finish();
    }
}
