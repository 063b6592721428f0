package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.core.ControlHub;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.support.AccountStore;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.widget.QuitDialog;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * Entry point for login, logout, the cached account list and the shared logged-in flag.
 */
public class AccountManager {

    private SdkEnvironment session;
    private LoginHelper2 loginHelper;
    private AccountStore accountCache;
    /**
     * Static, so every instance and the login helpers share one flag.
     */
    private static boolean loggedIn = false;
    private boolean switchAccount = false;
    /**
     * Bound to the main looper, so ControlHub UI calls run on the main thread even when network
     * callbacks or JS bridge threads post them. Message 0 shows the UI and 1 hides the pop window.
     */
    private static Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                ControlHub.getInstance().show();
                break;
            case 1:
                ControlHub.getInstance().hidePopWindow();
                break;
            }
            return false;
        }
    });

    public AccountManager(Context context) {
        session = SdkEnvironment.getInstance();
        loginHelper = new LoginHelper2();
        accountCache = AccountStore.getInstance().init(context);
    }

    /**
     * Login by showing login window or the sdk web view login.
     *
     * @param activity The activity which the login interface need to be supported.
     * @param listener The listener to callback the login result.
     */
    public void login(Context activity, OperateCenter.OnLoginFinishedListener listener) {
        // One-shot flag: only the next login after setSwitchAccount(true) drops the current user.
        // With no stored uid or state, validation has to fetch a fresh login URL.
        if (switchAccount) {
            switchAccount = false;
            clearCurrentAccount();
        }
        loginHelper.login(activity, listener);
    }

    /**
     * Log out
     */
    public void logout(boolean silent) {
        // The quiting argument is always true here. The silent argument only controls whether the
        // logout listener is told.
        LogoutHelper.logout(true, silent);
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public void checkQuitGame(Context activity, OperateCenter.OnQuitGameListener listener) {
        QuitDialog dialog = new QuitDialog(activity);
        dialog.setupDialog(listener);
        dialog.show();
    }

    /**
     * Check if user has logged in.
     *
     * @return if logged in
     */
    public static boolean isLogin() {
        return loggedIn;
    }

    /**
     * True posts a show on every call, even if already logged in. False posts a hide only on a
     * true-to-false change.
     */
    static void setLoggedIn(boolean login) {
        FtnnLog.i("AccountManager", "setLogin : " + login);
        if (login) {
            loggedIn = login;
            handler.sendEmptyMessage(0);
        } else {
            // To dismiss ui only if user has been logged in before.
            if (login != loggedIn) {
                handler.sendEmptyMessage(1);
            }
            loggedIn = login;
        }
    }

    /**
     * Set custom server tag for target game
     *
     * @param server Tag for game server
     */
    public void setServer(String server) {
        session.setServer(server);
        FtnnLog.v("AccountManager", "After server set, UserInfo: " + session.getUserInfo());
    }

    /**
     * Remove target account from cache of the previous user login
     *
     * @param account The id of account to be removed
     * @return true if the operating is successful, while false if failed.
     */
    public boolean removeCacheAccount(String account) {
        // The list is logged before removeAccount runs, so it still contains the account.
        FtnnLog.v("AccountManager", "After account: " + account + "removed, account list: " +
                accountCache.getAccountsString());

        return accountCache.removeAccount(account);
    }

    /**
     * Get previous cached user id list
     *
     * @return The previous cached user id list
     */
    public String[] getCacheAccounts() {
        return AccountStore.getInstance().getAccounts();
    }

    /**
     * Clear current account.
     */
    public static void clearCurrentAccount() {
        // User info is cleared before the flag drops, so the hide and the log both see the emptied
        // info.
        SdkEnvironment.getInstance().clearUserInfo();
        setLoggedIn(false);
        FtnnLog.v("AccountManager", "After clean current account, UserInfo: " +
                SdkEnvironment.getInstance().getUserInfo());
    }

    /**
     * Get current user info
     */
    public User getCurrentAccount() {
        UserInfo user = session.getUserInfo();
        // Builds a User from the current info (uid, name, nick, state); the session's UserInfo is
        // dereferenced without a null check.
        return new User(user.getUid(), user.getName(), user.getNick(), user.getState());
    }
}
