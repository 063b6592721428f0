package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cn.m4399.operate.control.core.ControlHub;
import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.init.Initializer;
import cn.m4399.operate.control.recharge.RechargeHelper;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.support.InitListenerHolder;
import cn.m4399.operate.support.ResultMessages;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

/**
 * 管理四个功能
 * 
 */
public class OperateCenter {
	private Initializer configLoader; // 联网获取配置的加载器
	private AccountManager accountCenter; // 账号中心
	private DataCollector dataCollector; // 统计中心
	private RechargeHelper rechargeManager; // 计费中心
	private OperateCenterConfig config; // SDK相关配置

	// ---------- 回调接口 Start ----------

	/**
	 * 用户登陆回调
	 *
	 */
	public static interface OnLoginFinishedListener {
		/**
		 *
		 * @param result  为true登陆成功  false 失败
		 * @param resultMsg  ac接口返回的错误编号
		 * @param user 登录成功后才会有数据
		 */
		void onLoginFinished(boolean result, int resultMsg, User user);
	}

	/**
	 *
	 *游戏相关监听
	 */
	public static interface OnInitGloabListener {
		/**
		 * 用户切换帐号
		 * @param user
		 */
		void onSwitchUserAccountFinished(User user);

		/**
		 *
		 * @param isLogout true ：注销了   false ： 没有注销
		 * @param resultMsg
		 */
		void onUserAccountLogout(boolean isLogout, int resultMsg);

		/**
		 *
		 * @param success ture ：初始化成功
		 * @param user
		 */
		void onInitFinished(boolean success, User user);
	}

	/**
	 * 支付
	 */
	public static interface OnRechargeFinishedListener {
		/**
		 *
		 * @param result true ： 支付成功
		 * @param resultMsg
		 * @param orderString
		 */
		void onRechargeFinished(boolean result, int resultMsg, String orderString);
	}

	/**
	 * 游戏退出监听
	 */
	public static interface OnQuitGameListener {
		/**
		 * 退出游戏
		 * @param result
		 */
		void onQuitGame(boolean result);
	}

	/**
	 *更新
	 */
	public interface OnCheckFinishedListener {
		/**
		 * 检查更新
		 * @param upgradeInfo
		 */
		void onCheckResponse(UpgradeInfo upgradeInfo);
	}

	/**
	 * 下载
	 */
	public interface OnDownloadListener {
		/**
		 * 下载失败
		 * @param reason
		 * @param msg
		 */
		void onDownloadFail(int reason, String msg);

		/**
		 * 下载进度
		 * @param current
		 * @param totoal
		 */
		void onDownloadProgress(long current, long totoal);

		/**
		 * 开始下载
		 */
		void onDownloadStart();

		/**
		 * 下载成功
		 */
		void onDownloadSuccess();
	}

	// ---------- 回调接口 End ----------

	public void destroy() {
		// Order matters here: statistics are finished first, then the hub and update manager, and
		// only then is the singleton cleared so the next getInstance() builds a fresh center. Any
		// Throwable is printed and swallowed, so a failure part-way leaves later steps undone.
		try {
			if (dataCollector != null) {
				dataCollector.finalize();
			}
			ControlHub.getInstance().destroy();
			UpdateManager.destroy();
			instance = null;
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void setConfig(OperateCenterConfig config) {
		this.config = config;
	}

	public OperateCenterConfig getConfig() {
		return this.config;
	}

	// ---------- 单例相关 ----------
	private static OperateCenter instance = null;

	private OperateCenter() {

	}

	/**
	 * 获取运营中心实例，使用之前请先调用
	 *
	 * @return
	 */
	public static OperateCenter getInstance() {
		// The check and creation sit inside the class lock so two threads cannot both see null and
		// make two instances; the read after the block is outside the lock.
		synchronized (OperateCenter.class) {
			if (instance == null) {
				instance = new OperateCenter();
			}
		}
		return instance;
	}

	/**
	 * 必须实现的初始化方法
	 *
	 * @param context
	 * @param callback
	 */
	public void init(final Context context, final OnInitGloabListener callback) {
		// The listener is stored before anything else so components built below can reach it.
		// setConfig must have been called first, because config is read at the end of this method.
		InitListenerHolder.getInstance().setListener(callback);
		SdkEnvironment.getInstance().init(context);
		this.configLoader = new Initializer(context);
		this.dataCollector = new DataCollector(context);
		this.accountCenter = new AccountManager(context);
		this.rechargeManager = new RechargeHelper(context);

		// onConfig runs only after the configuration arrives; the stats and pay sections are
		// handed over before the hub is told and the automatic update check starts, so those run
		// on loaded settings.
		this.configLoader.init(new Initializer.InitCallback() {

			@Override
			public void onConfig(JSONObject data) {
				FtnnLog.v("OperateCenter", "OperateCenter, init, onConfigInited: " + data);
				// optJSONObject gives null when the key is absent, so a missing section reaches
				// updateConfig or init as null.
				dataCollector.updateConfig(data.optJSONObject("operate_config"));
				rechargeManager.init(data.optJSONObject("pay_config"));

				ControlHub.getInstance().onConfigInited();
				UpdateManager.getInstance(context).autoCheck();
			}

			@Override
			public void onLogin(boolean isSuccessed, User user) {
				// Initialisation success is reported through the global listener from onLogin, not
				// from onConfig.
				callback.onInitFinished(isSuccessed, user);
			}
		});

		if (config.isDebugEnabled()) {
			Toast.makeText(context, FtnnRes.RString("m4399_ope_prompt_debug_mode"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 执行版本检测操作.
	 *
	 * @param context     直接Context对象即可
	 * @param callback
	 */
	public void doCheck(Context context, OnCheckFinishedListener callback) {
		// Once automatic update is wired in, manual checks always get the shared InvalidUpgrade
		// result instead of reaching the update manager.
		if (SdkEnvironment.getInstance().getGameInfo().isForced()) { // 已接入自动更新则禁用手动更新
			FtnnLog.i("OperateCenter", "Autoupdae has been adapted, and manual update is forbit.");
			callback.onCheckResponse(UpgradeInfo.InvalidUpgrade);
		} else {
			UpdateManager.getInstance(context).checkUpdate(callback);
		}
	}

	/**
	 * 执行下载操作.
	 *
	 * @param context       直接Context对象即可
	 * @param listener  下载进度回调
	 */
	public void doDownload(Context context, OnDownloadListener listener) {
		UpdateManager.getInstance(context).download(listener);
	}

	/**
	 * 执行安装操作.
	 *
	 * @param context
	 */
	public void doInstall(Context context) {
		UpdateManager.getInstance(context).install();
	}

	/**
	 * 启动登录流程,入口.
	 *
	 * @param callback
	 */
	public void login(Context context, OnLoginFinishedListener callback) {
		// Before configuration has loaded, login fails at once with code 21 and an empty User, not
		// null. On success the context is cast to Activity, so a non-Activity context throws
		// ClassCastException here.
		if (this.configLoader.isInited()) {
			accountCenter.login(context, callback);
			ControlHub.getInstance().attachActivity((Activity) context);
		} else {
			callback.onLoginFinished(false, 21, new User());
		}
	}

	/**
	 * 启用登录流程, 切换账号使用.
	 *
	 * @param callback
	 */
	public void switchAccount(Context context, OnLoginFinishedListener callback) {
		// The switch flag is set before the ordinary login flow so that flow runs as an account
		// switch; logout clears it.
		accountCenter.setSwitchAccount(true);
		login(context, callback);
	}

	/**
	 * 记录服务器
	 *
	 * @param serverName
	 */
	public void setServer(String serverName) {
		accountCenter.setServer(serverName);
	}

	/**
	 * 注销登陆流程, 入口
	 */
	public void logout() {
		accountCenter.setSwitchAccount(false);
		accountCenter.logout(false);
	}

	/**
	 * 退出前弹窗
	 *
	 * @param context直接Context对象即可
	 */
	public void shouldQuitGame(Context context, OnQuitGameListener callback) {
		accountCenter.checkQuitGame(context, callback);
	}

	/**
	 * 获得当前用户的信息，必须登录后才非空
	 *
	 * @return
	 */
	public User getCurrentAccount() {
		return accountCenter.getCurrentAccount();
	}

	/**
	 * 移除本地保存的账户信息，账号列表缓存
	 *
	 * @return 是否移除成功
	 */
	public boolean removeCacheAccount(String accountname) {
		return accountCenter.removeCacheAccount(accountname);
	}

	/**
	 * 得到缓存账户列表
	 *
	 * @return
	 */
	public String[] getCacheAccounts() {
		return accountCenter.getCacheAccounts();
	}

	/**
	 * 判断是否已登录
	 *
	 * @return true or false
	 */
	public boolean isLogin() {
		return AccountManager.isLogin();
	}

	/**
	 * 充值入口,
	 *
	 * @param context
	 * @param money
	 * @param payDescription
	 * @param userOrder
	 */
	public void recharge(Context context, int money, String payDescription, String userOrder,
			final OnRechargeFinishedListener callback) {
		rechargeManager.recharge(context, money, userOrder, payDescription, callback);
	}

	/**
	 * 根据资源索引获取生成的message，用于显示
	 *
	 * @param what
	 * @return
	 */
	public static String getResultMsg(int what) {
		// Codes with no entry in the message table fall back to the unknown-circumstance string.
		return ResultMessages.messages.get(what, FtnnRes.RStringStr("m4399_ope_sdk_unknown_circumstance"));
	}

	/**
	 * 对充值结果是否支持查询
	 * @param isSopport
	 */
	public void setSupportExcess(boolean isSopport) {
		rechargeManager.setSupportExcess(isSopport);
	}

	public static final String getVersion() {
		return "2.3.0.4";
	}

	public static final String getGameKey() {
		return SdkEnvironment.getInstance().getGameInfo().getGameKey();
	}
}
