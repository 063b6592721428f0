package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.support.AccountStore;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * LoginHelper for showing login window or the sdk web view login.
 */
public class LoginHelper2 {

    private LoginHelper validator = new LoginHelper();
    /**
     * Static, so the web view path through the static onLoginFinished reaches the same listener. A
     * non-null listener replaces it and stays until the next non-null one.
     */
    private static OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean success, int code, User userInfo) {
        }
    };

    /**
     * Login by showing login window or the sdk web view login.
     *
     * @param activity The activity which the login interface need to be supported.
     * @param listener The listener to callback the login result.
     */
    public void login(final Context activity, OperateCenter.OnLoginFinishedListener listener) {
        if (listener != null) {
            loginListener = listener;
        }
        validator.validate(activity, false, new LoginHelper.ValidateCallback() {
            @Override
            public void onValidateSuccess(User user) {
                // 16 is the success code in every login path. saveUserInfo has already set the
                // flag except on the cached path, where this call sets it.
                loginListener.onLoginFinished(true, 16, user);
                AccountManager.setLoggedIn(true);
            }

            @Override
            public void onValidateFailed(int code, String msg) {
                // A msg with the oauth2 login prefix opens the web login, whose result arrives
                // later through the static onLoginFinished. A msg containing "false" gives 19.
                // Anything else, including a null msg from network errors or unknown codes, gives
                // 25 with an empty User.
                if (msg != null) {
                    if (msg.startsWith("https://ptlogin.example/oauth2")) {
                        startOauth2Login(activity, msg);
                    } else if (msg.contains("false")) {
                        loginListener.onLoginFinished(false, 19, null);
                    } else {
                        loginListener.onLoginFinished(false, 25, new User());
                    }
                } else {
                    loginListener.onLoginFinished(false, 25, new User());
                }
            }
        });
    }


    private void startOauth2Login(Context context, String url) {
        FtnnLog.v("LoginHelper", "oauth2Login: " + url);

        Intent request = new Intent(context, LoginActivity.class);
        request.putExtra("login_url", url);
        context.startActivity(request);
    }

    /**
     * Handles the result of the web view login.
     *
     * @param isSuccess user login whether is success.
     * @param code      login result code.
     * @param usr       user object.
     */
    public static void onLoginFinished(boolean isSuccess, int code, UserInfo usr) {
        // On success the user is stored, the name added to the account cache, the flag set and
        // then the listener told. Failure passes the given code through with an empty User.
        if (isSuccess) {
            SdkEnvironment.getInstance().setUserInfo(usr);
            AccountStore.getInstance().addAccount(usr.getName());
            AccountManager.setLoggedIn(true);

            loginListener.onLoginFinished(isSuccess, 16,
                    new User(usr.getUid(), usr.getName(), usr.getNick(), usr.getState()));
        } else {
            loginListener.onLoginFinished(false, code, new User());
        }
    }
}
