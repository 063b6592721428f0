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
    private LoginHelper login;
    private SdkConfigProvider configLoader;
    private AccountRefresher accountCenter;
    private Context context;
    private boolean inited;

    public Initializer(Context context) {
        this.context = context;

        this.accountCenter = new AccountRefresher(context);
        this.login = new LoginHelper();
        this.configLoader = new SdkConfigProvider(context);
        this.inited = false;
    }

    public void init(final InitCallback callback) {
        if (StringUtils.isEmpty(SdkEnvironment.getInstance().getGameInfo().getCanalIdentifier())) {
            SdkEnvironment.getInstance().setCanalIdentifier(getApkPath());
        }

        // Loading sdk config.
        configLoader.requestConfig(true, new SdkConfigProvider.ConfigCallback() {

            @Override
            public void onSuccess(JSONObject config) {
                callback.onConfig(config);
            }

            @Override
            public void onFailed() {
                FtnnLog.i("OpeInitilizer", "Failed to pre-init sdk config...");
            }
        });

        // Init data and refresh sdk account if possible
        accountCenter.refresh();
        // Try to login once
        login.validate(context, true, new LoginHelper.ValidateCallback() {

            @Override
            public void onValidateSuccess(User user) {
                inited = true;
                callback.onLogin(true, user);
            }

            @Override
            public void onValidateFailed(int code, String message) {
                inited = true;
                callback.onLogin(false, new User());
            }
        });
    }

    public boolean isInited() {
        return inited;
    }

    private String getApkPath() {
        String apkPath = null;
        ApplicationInfo appInfo = SystemUtils.getAppInfo(context);
        if (appInfo != null) {
            apkPath = FileHasher.detectChannel(appInfo.sourceDir);
        }
        if (!StringUtils.isEmpty(apkPath))
            ;
        return apkPath;
    }

    /**
     * Callback after initialized.
     */
    public interface InitCallback {

        void onConfig(JSONObject config);

        void onLogin(boolean ok, User user);
    }
}
