/*
 * Runs the user-center screen. A fixed fragment from the layout shows the account and calls back
 * into an anonymous listener. That listener opens web pages as fragments in the same container,
 * confirms logout, or hands account switching to an outside app. currentWebFragment tracks the one
 * page in use: it is set before each page is added and cleared to null whenever that page is
 * removed. The back key reads it to choose between page navigation and finishing. When the switch
 * app returns a different uid, the refresh token is exchanged over HTTP for new user info, which
 * is stored in the SDK environment and then reported to the init listener or used to relaunch the
 * app.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.support.InitListenerHolder;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.control.accountcenter.LogoutHelper;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.control.accountcenter.LoginHelper;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebFragmentListener;
import cn.m4399.operate.ui.fragment.UserCenterFragment;
import cn.m4399.operate.ui.widget.BaseDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserCenterActivity extends FragmentActivity {
    /**
     * Fragment declared in the layout. Its action listener is set in onCreate, and it is refreshed
     * after a phone bind or account switch succeeds.
     */
    private UserCenterFragment userCenterFragment = null;	// 用户中心
    /**
     * Web page now shown over the user center, or null when none. Every remove path sets it back
     * to null so the back key finishes the activity instead of reaching a removed page.
     */
    private CustomWebFragment currentWebFragment = null;	// 当前web fragment

    /**
     * Shown for the life of the account-switch HTTP request; also hidden when the switch activity
     * returns cancelled.
     */
    private MyProgressDialog progressDialog = null;	// 进度条

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation comes from the SDK config and is set before the content view is inflated.
        super.onCreate(savedInstanceState);
        // 设置横竖屏
        setRequestedOrientation(OperateCenter.getInstance().getConfig()
                .getOrientation());
        // 设置视图
        setContentView(FtnnRes.RLayout("m4399_ope_activity_usercenter"));

        // 获取fragment
        userCenterFragment = (UserCenterFragment) getSupportFragmentManager().findFragmentById(FtnnRes.RId("usercenter_fragment"));
        // 设置控制器
        userCenterFragment.setActionListener(userCenterListener);

        // 初始化进度条
        progressDialog = MyProgressDialog.create(this, FtnnRes.RStringStr("m4399_ope_loading_page"));
    }

    /**
     * Handles each action from the user-center fragment. Each open method builds a new
     * CustomWebFragment and stores it in currentWebFragment before adding it over the user-center
     * container. Each also wires the page's close callback so the page is removed again.
     */
    private UserCenterFragment.UserCenterListener userCenterListener = new UserCenterFragment.UserCenterListener() {
        // 未绑定手机 --- 去绑定手机
        @Override
        public void openBindPhone(String url) {
            // 新建web fragment
            currentWebFragment = new CustomWebFragment();
            // 设置标题
            currentWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
            // 设置链接
            currentWebFragment.setUrl(url);
            // 创建web fragment
            addWebFragment();
            // 注册JS监听
            AccountJsHandler accountJsHandler = new AccountJsHandler();
            // The JS handler reports account errors it finds in page content. Both callbacks take
            // the page down and show the message. They read currentWebFragment when they fire, not
            // the fragment created above.
            accountJsHandler.setListener(new AccountJsHandler.AccountErrorListener() {
                @Override
                public void onAccountError(String message) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(currentWebFragment)
                            .commit();
                    // Cleared after removal so a later back press finishes the activity instead of
                    // calling handleBack on a detached page.
                    currentWebFragment = null;
                    Toast.makeText(UserCenterActivity.this, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onErrorDescription(String message) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(currentWebFragment)
                            .commit();
                    currentWebFragment = null;
                    Toast.makeText(UserCenterActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
            // The name "TimeoutCheck" must match the script injected in onPageFinished, or the
            // check call finds no object.
            currentWebFragment.addJavascriptInterface(accountJsHandler, "TimeoutCheck");
            // 设置web监听
            currentWebFragment.setListener(new WebFragmentListener() {
                // 关闭web监听
                @Override
                public void onClose(CustomWebFragment fragment) {
                    super.onClose(fragment);
                    // 移除web fragment
                    removeWebFragment();
                }


                @Override
                public void onPageFinished(CustomWebFragment fragment,
                                           WebView view, String url) {
                    // Hands the loaded page's body HTML to the handler's checkResponse, which may
                    // fire the error callbacks above and remove the page.
                    view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");
                    super.onPageFinished(fragment, view, url);
                    // Success is read from the landing URL. For example, ".../bind?result=success"
                    // gives a positive index and triggers re-login, while a URL without the marker
                    // gives -1 and leaves the page open.
                    if(url.indexOf("result=success")>0){
                        // 成功绑定手机
                        // 成功绑定后移除web fragment
                        getSupportFragmentManager().beginTransaction()
                                .remove(currentWebFragment)
                                .commit();
                        // The page is gone before validation starts, so the toasts below show over
                        // the user center itself.
                        currentWebFragment = null;
                        // 重新进行登录
                        (new LoginHelper()).validate(UserCenterActivity.this, true, new LoginHelper.ValidateCallback() {
                            // After a fresh validation the user center is refreshed so it reflects
                            // the newly bound phone.
                            @Override
                            public void onValidateSuccess(User user) {
                                Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_success"), Toast.LENGTH_LONG).show();

                                // 更新用户信息
                                userCenterFragment.refreshUserCenter();
                            }

                            @Override
                            public void onValidateFailed(int code, String msg) {
                                // On a failed re-login only a not-logged-in toast appears; the
                                // bind page has already been removed.
                                Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_error_unlogin"), Toast.LENGTH_SHORT).show();

                            }
                        });

                    }
                }
            });
        }

        // 修改密码
        @Override
        public void openChangePassword(String url) {
            // 新建web fragment
            currentWebFragment = new CustomWebFragment();
            // 设置标题
            currentWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
            // 设置链接
            currentWebFragment.setUrl(url);
            // 注册JS监听
            AccountJsHandler accountJsHandler = new AccountJsHandler();
            accountJsHandler.setListener(new AccountJsHandler.AccountErrorListener() {
                @Override
                public void onAccountError(String message) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(currentWebFragment)
                            .commit();
                    currentWebFragment = null;
                    Toast.makeText(UserCenterActivity.this, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onErrorDescription(String message) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(currentWebFragment)
                            .commit();
                    currentWebFragment = null;
                    Toast.makeText(UserCenterActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
            // 注册监听器
            currentWebFragment.addJavascriptInterface(accountJsHandler, "TimeoutCheck");
            // 创建web fragment
            addWebFragment();
            // 设置web监听
            currentWebFragment.setListener(new WebFragmentListener() {
                // 关闭web监听
                @Override
                public void onClose(CustomWebFragment fragment) {
                    super.onClose(fragment);
                    // 移除web fragment
                    removeWebFragment();
                }

                @Override
                public void onPageFinished(CustomWebFragment fragment,
                                           WebView view, String url) {
                    view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");
                    super.onPageFinished(fragment, view, url);
                    // On the success marker the page is removed and a one-button warning dialog
                    // leads straight to logout.
                    if(url.indexOf("result=success")>0){

                        // 修改成功后移除web fragment
                        getSupportFragmentManager().beginTransaction()
                                .remove(currentWebFragment)
                                .commit();
                        currentWebFragment = null;

                        final BaseDialog dialog = new BaseDialog(UserCenterActivity.this);
                        BaseDialog.DialogParams params = new BaseDialog.DialogParams();
                        params.title = FtnnRes.RStringStr("m4399_ope_warnning");
                        params.message = FtnnRes.RStringStr("m4399_ope_usercenter_change_pwd_warnning_msg");
                        // Only one button text is given, so only the right-button listener is
                        // supplied and the left one is null.
                        params.buttonTexts = new String[] { FtnnRes.RStringStr("m4399_ope_confirm") };
                        dialog.applyParamsWithListeners(params, new BaseDialog.RightButtonListener() {
                            @Override
                            public void onRightClick() {
                                dialog.dismiss();
                                exitAndLogout();
                            }
                        }, null);
                        // With outside touches and back both disabled, the confirm button is the
                        // only way to close the dialog, and it always logs out.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
            });
        }

        // 提交投诉
        @Override
        public void openComplaintAdd(String url, String postData) {
            // Unlike the other pages, this one is loaded with a POST of postData to url instead of
            // a plain GET.
            currentWebFragment = new CustomWebFragment();
            // 设置标题
            currentWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_complains_center"));
            // 设置链接
            currentWebFragment.setPostRequest(url, postData);

            // 注册监听器
            ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
            // The page calls "CommitComplaintsSuccess" once a complaint is committed, and the
            // listener then closes the page.
            currentWebFragment.addJavascriptInterface(complaintsJSHandler, "CommitComplaintsSuccess");
            complaintsJSHandler.setListener(new ComplaintsJSHandler.CommitSuccessListener() {
                @Override
                public void onCommitSuccess() {
                    // If the page is closed again later, removeWebFragment's null check makes the
                    // second call do nothing.
                    removeWebFragment();
                }
            });

            // 创建web fragment
            addWebFragment();
            // 设置web监听
            currentWebFragment.setListener(new WebFragmentListener() {
                // 关闭web监听
                @Override
                public void onClose(CustomWebFragment fragment) {
                    super.onClose(fragment);
                    // 移除web fragment
                    removeWebFragment();
                }
            });
        }

        // 资讯中心
        @Override
        public void openComplaintList(String url) {
            // A plain page with no JS interface; the only way out is closing it.
            currentWebFragment = new CustomWebFragment();
            // 设置标题
            currentWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_information_center"));
            // 设置链接
            currentWebFragment.setUrl(url);
            // 创建web fragment
            addWebFragment();
            // 设置web监听
            currentWebFragment.setListener(new WebFragmentListener() {
                // 关闭web监听
                @Override
                public void onClose(CustomWebFragment fragment) {
                    super.onClose(fragment);
                    // 移除web fragment
                    removeWebFragment();
                }
            });
        }

        // 注销
        @Override
        public void confirmLogout() {

            // Two-button confirmation: the left button (cancel) only dismisses, and the right
            // button (confirm) ends the activity and logs out.
            final BaseDialog dialog = new BaseDialog(UserCenterActivity.this);
            BaseDialog.DialogParams params = new BaseDialog.DialogParams();
            params.title = FtnnRes.RStringStr("m4399_ope_warnning");
            params.message = FtnnRes.RStringStr("m4399_ope_usercenter_logout_warnning_msg");
            params.buttonTexts = new String[] { FtnnRes.RStringStr("m4399_ope_cancel"), FtnnRes.RStringStr("m4399_ope_confirm") };
            dialog.applyParamsWithListeners(params, new BaseDialog.RightButtonListener() {
                @Override
                public void onRightClick() {
                    dialog.dismiss();
                    // 注销并退出
                    exitAndLogout();
                }
            }, new BaseDialog.LeftButtonListener() {
                @Override
                public void onLeftClick() {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        // 注销并退出
        private void exitAndLogout() {
            // 关闭activity
            finish();
            // finish() only schedules the activity's end, so the logout call still runs right
            // after it in this method.
            LogoutHelper.logout(true, false);
        }

        @Override
        public void openSwitchUser() {
            // The explicit action plus setPackage limit the intent to that single app, so no other
            // app can take the switch request.
            Intent intent=new Intent("com.m4399.gamecenter.action.SWITCH_USER");
            intent.setPackage("com.m4399.gamecenter");

            // An empty list means no activity in that package matches the action, so the user is
            // offered a download page instead.
            List<ResolveInfo> list=getPackageManager().queryIntentActivities(intent,PackageManager.GET_INTENT_FILTERS);
            if(list.size()==0){
                // 没有可处理切换的应用,提示下载
                showSwitchUserDownloadDialog();
            } else {
                // 告诉Game Center要切换账户
                String clientId = SdkEnvironment.getInstance().getGameInfo().getClientId();
                // Extras name the game and the current user so the switch app knows what it is
                // switching from. "game_id" is filled from the channel id.
                intent.putExtra("client_id", clientId);

                int gameId = SdkEnvironment.getInstance().getGameInfo().getChannelId();
                intent.putExtra("game_id", gameId);

                String uid = SdkEnvironment.getInstance().getUserInfo().getUid();
                intent.putExtra("uid", uid);

                FtnnLog.v("UserCenterActivity", "Will change account, [" + clientId + ", " + gameId + ", " + uid + "]");
                // Request code 0 is not checked later; onActivityResult branches only on
                // resultCode.
                startActivityForResult(intent, 0);
            }
        }

        private void showSwitchUserDownloadDialog() {
            final BaseDialog dialog = new BaseDialog(UserCenterActivity.this);
            BaseDialog.DialogParams params = new BaseDialog.DialogParams();
            params.title = FtnnRes.RStringStr("m4399_ope_warnning");
            params.message = FtnnRes.RStringStr("m4399_ope_usercenter_switch_user_warnning_msg");
            params.buttonTexts = new String[] { FtnnRes.RStringStr("m4399_ope_cancel"), FtnnRes.RStringStr("m4399_ope_to_download") };
            dialog.applyParamsWithListeners(params, new BaseDialog.RightButtonListener() {
                @Override
                public void onRightClick() {
                    dialog.dismiss();

                    // Opens the store page in place of the switch app.
                    currentWebFragment = new CustomWebFragment();
                    // 设置标题
                    currentWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_game_store"));
                    // 设置链接
                    currentWebFragment.setUrl(SdkEnvironment.getInstance().getGameStoreUrl());

                    // Uses replace, unlike the add used by the other pages, so the store page
                    // takes over the container instead of being layered on top.
                    getSupportFragmentManager().beginTransaction()
                            .replace(FtnnRes.RId("usercenter_fragment"), currentWebFragment)
                            .commit();

                    // Closing the store page removes it and clears the field; this listener does
                    // not call removeWebFragment, so it has no null check.
                    currentWebFragment.setListener(new WebFragmentListener()
                    {
                        @Override
                        public void onClose(CustomWebFragment fragment) {
                            super.onClose(fragment);

                            getSupportFragmentManager().beginTransaction()
                                    .remove(currentWebFragment)
                                    .commit();
                            currentWebFragment = null;
                        }
                    });
                }
            }, new BaseDialog.LeftButtonListener() {
                @Override
                public void onLeftClick() {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };

    /**
     * Handles the result of the switch activity. RESULT_CANCELED hides the progress dialog.
     * RESULT_OK with data goes on to compare uids. Any other code, or OK without data, counts as a
     * cancelled switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            progressDialog.hideDialog();
            onSwitchCancelled();
        } else if (resultCode == RESULT_OK) {
            if (data != null) {
                String refreshToken = data.getStringExtra("refresh_token");
                String accountType = data.getStringExtra("account_type");
                String uid = data.getStringExtra("uid");

                FtnnLog.v("UserCenterActivity", "After account changed: [" + accountType + ", " + uid + "]");
                String myuid = SdkEnvironment.getInstance().getUserInfo().getUid();
                // If the returned uid matches the current one, nothing is loaded and the session
                // is kept.
                if (uid.equals(myuid)) {
                    // Switch the same account.
                    FtnnLog.i("UserCenterActivity", "Switch the same account, cancel other action.");
                } else {
                    // Only a real change of account costs a network round trip.
                    loadAccountByRefreshToken(refreshToken, uid, accountType);
                }
            } else {
                onSwitchCancelled();
            }
        } else {
            onSwitchCancelled();
        }
    }

    /**
     * Called for each outcome that does not lead to a new account; its body is empty, so those
     * cases leave the current user in place.
     */
    private void onSwitchCancelled() {
        // 取消切换
    }

    /**
     * Exchanges the refresh token from the switch app for the new user's info. The request also
     * sends device JSON built for the returned uid, and the progress dialog stays up while it
     * runs.
     */
    private void loadAccountByRefreshToken(final String refreshToken, final String uid, final String accountType) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.add("refresh_token", refreshToken);
        params.add("device", SdkEnvironment.getInstance().getJsonWithGivenUid(uid));

        client.post("https://api.example/openapi/oauth-getInfoByRefresh.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                FtnnLog.v("UserCenterActivity", "onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                String code = response.optString("code");
                // Success requires both code "100" and a result object. For example,
                // {"code":"100","result":{...}} switches users, while {"code":"200","message":"x"}
                // shows "x".
                if (code.equals("100") && response.optJSONObject("result") != null) {
                    JSONObject result = response.optJSONObject("result");
                    UserInfo uinfo = new UserInfo(result, "0");
                    // The account type comes from the switch app's result, not from the server
                    // response.
                    uinfo.setAccountType(accountType);

                    // The new user is stored globally before anyone is told, so callbacks and the
                    // refresh read the new account.
                    SdkEnvironment.getInstance().setUserInfo(uinfo);

                    // 回调
                    OperateCenter.OnInitGloabListener listener = InitListenerHolder.getInstance().getListener();
                    // With an init listener the game is told in place and the user center is
                    // refreshed. Without one, the app's own launch intent is started with
                    // CLEAR_TOP so the game restarts under the new user.
                    if (listener != null) {
                        listener.onSwitchUserAccountFinished(uinfo.asUser());
                        userCenterFragment.refreshUserCenter();
                    } else {
                        // 重启游戏
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    String errMsg = response.optString("message");
                    // An empty server message falls back to a generic failure string instead of an
                    // empty toast.
                    if (StringUtils.isEmpty(errMsg)) {
                        Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_switch_user_failed_error_known"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UserCenterActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable e) {
                FtnnLog.v("UserCenterActivity", "onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                // Any transport or parse failure shows the same generic message as an unexplained
                // server error.
                Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_switch_user_failed_error_known"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {
                // The dialog is tied to the request's lifetime; onFinish below runs after both
                // success and failure, so the dialog is always hidden.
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
        // Back with a page open goes to that page's handleBack. Returning without calling super
        // keeps the activity from handling this press itself.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (currentWebFragment != null) {
                    currentWebFragment.handleBack();
                    return false;
                }

                // With no page open, back finishes directly, and super still runs for the key
                // event.
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the page on top of what the container already holds, with a fade. It needs
     * currentWebFragment set beforehand, which every caller does.
     */
    private void addWebFragment() {
        getSupportFragmentManager().beginTransaction()
                .add(FtnnRes.RId("usercenter_fragment"), currentWebFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    private void removeWebFragment() {
        // The null check lets several close paths, such as a commit callback followed by onClose,
        // run one after another without removing twice.
        if (currentWebFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(currentWebFragment)
                    .commit();

            currentWebFragment = null;
        }
    }
}
