/*
 * Starts the SDK. It fills in the channel identifier from the installed package when none is set,
 * then requests the SDK config and hands it to the callback. It also refreshes the stored account
 * and makes one login attempt, whose outcome goes to the callback's onLogin.
 */
package cn.m4399.operate.control.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import cn.m4399.operate.User;
import cn.m4399.operate.utils.FileHasher;
import cn.m4399.operate.control.accountcenter.AccountRefresher;
import cn.m4399.operate.control.accountcenter.LoginHelper;
import cn.m4399.operate.support.SdkConfigProvider;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.json.JSONObject;

public class Initializer {
    private LoginHelper validator;
    private SdkConfigProvider configLoader;
    private AccountRefresher accountRefresher;
    private Context context;
    /**
     * Becomes true once the login attempt has answered, whether it succeeded or failed, so it
     * marks completion rather than a logged-in user.
     */
    private boolean inited;

    public Initializer(Context context) {
        this.context = context;

        this.accountRefresher = new AccountRefresher(context);
        this.validator = new LoginHelper();
        this.configLoader = new SdkConfigProvider(context);
        this.inited = false;
    }

    public void init(final InitCallback callback) {
        // Runs before the config request and the login attempt are started.
        if (StringUtils.isEmpty(SdkEnvironment.getInstance().getGameInfo().getCanalIdentifier())) {
            SdkEnvironment.getInstance().setCanalIdentifier(detectChannel());
        }

        // Loading sdk config.
        configLoader.requestConfig(true, new SdkConfigProvider.ConfigCallback() {

            @Override
            public void onSuccess(JSONObject config) {
                callback.onConfig(config);
            }

            @Override
            public void onFailed() {
                // On failure onConfig is never called; only a log line is written.
                FtnnLog.i("OpeInitilizer", "Failed to pre-init sdk config...");
            }
        });

        // Init data and refresh sdk account if possible
        accountRefresher.refresh();
        // Try to login once
        validator.validate(context, true, new LoginHelper.ValidateCallback() {

            @Override
            public void onValidateSuccess(User user) {
                inited = true;
                callback.onLogin(true, user);
            }

            @Override
            public void onValidateFailed(int code, String message) {
                inited = true;
                // A failed login still yields a non-null, freshly constructed User.
                callback.onLogin(false, new User());
            }
        });
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Returns null when the app info cannot be read; otherwise the result comes from
     * FileHasher.detectChannel on the package's source path.
     */
    private String detectChannel() {
        String channel = null;
        ApplicationInfo appInfo = SystemUtils.getAppInfo(context);
        if (appInfo != null) {
            channel = FileHasher.detectChannel(appInfo.sourceDir);
        }
        return channel;
    }

    /**
     * Callback after initialized.
     */
    public interface InitCallback {

        /**
         * Receives the config object from the provider's onSuccess, unchanged.
         */
        void onConfig(JSONObject config);

        void onLogin(boolean ok, User user);
    }
}
