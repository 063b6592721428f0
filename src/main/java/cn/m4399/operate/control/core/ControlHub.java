/*
 * Shows and runs a floating assistant popup over the game's activity, and opens the game center
 * app's pages or fallbacks for its buttons. A single shared instance holds the attached activity,
 * the popup, the float view and the "setting" preferences. attachActivity must come before show
 * (or onConfigInited); show checks its preconditions, builds the content view and popup, then
 * places it from a saved position or the configured default. hidePopWindow and destroy undo this,
 * and destroy also drops the shared instance.
 */
package cn.m4399.operate.control.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.control.popup.CustomPopupWindow;
import cn.m4399.operate.support.PersonalMessageCenter;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.AssistantFloatView;
import cn.m4399.operate.ui.widget.BaseDialog;
import cn.m4399.operate.ui.widget.PopWindowManager;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 操控模块，维护当前操控的window窗口，同时处理各个按钮点击事件
 */
public class ControlHub {

	/**
	 * Shared instance; destroy sets it back to null, so the next getInstance call builds a fresh
	 * hub with no activity attached.
	 */
	private static ControlHub instance = null;
	private AssistantFloatView assistView;
	private CustomPopupWindow popWindow;
	/**
	 * Only set inside show, so it stays null until show gets past all its checks.
	 */
	private SharedPreferences prefs;
	private Activity activity;

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls still get one instance.
	 */
	public static synchronized ControlHub getInstance() {
		if (null == instance) {
			instance = new ControlHub();
		}

		return instance;
	}

	public void attachActivity(Activity a) {
		activity = a;
	}

	/**
	 * Does nothing unless notices are enabled, no popup is showing, a forum id other than -1 is
	 * set, the user is logged in and the attached activity is alive.
	 */
	public void show() {
		boolean canShow = SdkEnvironment.getInstance().getGameInfo().isNoticeEnabled();
		FtnnLog.d("PopWindowAssitant", "Is game assistant enabled?: " + canShow);
		if (!canShow) {
			FtnnLog.d("PopWindowAssitant", "createPopWindow fail , beacuse of you have not " +
					"setShowPopWindow to true");
			return;
		}

		if ((popWindow != null && popWindow.isShowing()) || SdkEnvironment.getInstance()
				.getGameInfo().getForcumsId() == -1 || !OperateCenter.getInstance().isLogin()) {
			FtnnLog.d("PopWindowAssitant", "createPopWindow params error login "
					+ OperateCenter.getInstance().isLogin() + " , forcumsID "
					+ SdkEnvironment.getInstance().getGameInfo().getForcumsId());
			return;
		}

		if (null == activity || activity.isFinishing()) {
			FtnnLog.d("PopWindowAssitant", "show pop window fail beacuse of activity is " +
					activity);
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(OperateCenter.getInstance().getConfig()
				.getAppContext());
		// The layout's root view is cast to SDKPopContentView, so the layout must inflate to that
		// type.
		SDKPopContentView contentView = (SDKPopContentView) inflater.inflate(FtnnRes.RLayout("m4399_ope_pop_view"), null);
		contentView.setActivity(activity);

		popWindow = new CustomPopupWindow(contentView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Content view and popup hold references to each other, so the view can drive the window
		// it lives in.
		contentView.setPopView(popWindow);

		assistView = new AssistantFloatView(activity);

		// Registers this hub as the listener of the shared pop window manager.
		PopWindowManager.getInstance().setPopListener(this);

		PersonalMessageCenter.getInstance().refreshMessages();
		contentView.setController(assistView);

		int height = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
		int width = SdkEnvironment.getInstance().getDeviceInfo().getWidth();
		// This token of the activity's window is what the popup window is attached to.
		IBinder token = activity.getWindow().getDecorView().getWindowToken();

		prefs = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);

		// A saved position needs both keys; otherwise the configured default side is used.
		if (prefs.contains("x_position") && prefs.contains("y_position")) {
			// Coordinates are stored as floats and truncated to whole pixels here.
			int x = (int) prefs.getFloat("x_position", -1);
			int y = (int) prefs.getFloat("y_position", -1);

			// The edge region holding the saved point sets which way the content opens and where
			// it is anchored, keeping the saved coordinate along that edge.
			switch (findPositionArea(x, y)) {

				case 0:
					contentView.setDirection(SDKPopContentView.Direction.TOP);
					popWindow.show(token, 0, x, 0);
					break;
				case 1:
					contentView.setDirection(SDKPopContentView.Direction.LEFT);
					popWindow.show(token, 0, 0, y);
					break;
				case 2:
					contentView.setDirection(SDKPopContentView.Direction.RIGHT);
					popWindow.show(token, 0, width, y);
					break;
				case 3:
					contentView.setDirection(SDKPopContentView.Direction.BOTTOM);
					popWindow.show(token, 0, x, height);
					break;
			}
		} else {
			OperateCenterConfig.PopWinPosition position = OperateCenter.getInstance().getConfig().getPopWinPosition();
			switch (position) {
				case POS_LEFT:
					contentView.setDirection(SDKPopContentView.Direction.LEFT);
					// height >> 1 is half the screen height, e.g. 1920 gives 960, so the popup
					// sits mid-edge.
					popWindow.show(token, 0, 0, height >> 1);
					break;
				case POS_BOTTOM:
					contentView.setDirection(SDKPopContentView.Direction.BOTTOM);
					popWindow.show(token, 0, width >> 1, height);
					break;
				case POS_RIGHT:
					contentView.setDirection(SDKPopContentView.Direction.RIGHT);
					popWindow.show(token, 0, width, height >> 1);
					break;
				case POS_TOP:
					contentView.setDirection(SDKPopContentView.Direction.TOP);
					popWindow.show(token, 0, width >> 1, 0);
					break;
			}
		}
	}

	public void hidePopWindow() {
		// Only acts while a popup is showing, so repeated calls are harmless.
		if (activity != null && null != popWindow && popWindow.isShowing()) {
			popWindow.dismiss();
			// Clearing the reference lets the next show build a new popup instead of failing the
			// already-showing check.
			popWindow = null;

			assistView.onHide();
		}
	}

	/**
	 * Sorts a point into 0 top, 1 left, 2 right, 3 bottom. The top and bottom strips are a sixth
	 * of the height, and the middle band is split at half the width. E.g. on 1080x1920 the strips
	 * are 320 high, so (200, 1000) misses the top and lands in left (0..540, 320..1600), giving 1.
	 */
	private int findPositionArea(int x, int y) {
		int position = 0;

		int width = SdkEnvironment.getInstance().getDeviceInfo().getWidth();
		int height = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
		int xAreaPixs = width >> 1;
		int yAreaPixs = height / 6;

		for (int i = 0; i < 4; i++) {
			Rect r = new Rect();
			if (i == 0) {//上方
				r.set(0, 0, width, yAreaPixs);
			} else if (i == 1 || i == 2) {//左边和右面
				r.set(xAreaPixs * (i - 1), yAreaPixs, xAreaPixs * i, height - yAreaPixs);
			} else {//下方
				r.set(0, height - yAreaPixs, width, height);
			}

			// Rect.contains leaves out the right and bottom edges, so a point at x == width or y
			// == height matches no rectangle and falls back to 0.
			if (r.contains(x, y)) {
				position = i;
				break;
			}
		}

		return position;
	}

	/**
	 * 打开对应版块,这里仅仅为显示版块详情
	 */
	public void openWebsite() {
		// Each of the four open methods passes the game name to launchAction with its own game
		// center action.
		launchAction("com.m4399.gamecenter.action.GAME_DETAILS", SdkEnvironment.getInstance().getGameInfo().getName());
	}

	/**
	 * 打开对应版块,这里仅仅为游戏礼包
	 */
	public void openGift() {
		launchAction("com.m4399.gamecenter.action.GAME_GIFT", SdkEnvironment.getInstance().getGameInfo().getName());
	}

	/**
	 * 打开对应版块,这里仅仅为游戏攻略
	 */
	public void openRaiders() {
		launchAction("com.m4399.gamecenter.action.GAME_STRATEGY", SdkEnvironment.getInstance().getGameInfo().getName());
	}

	/**
	 * 打开对应版块,这里仅仅为论坛
	 */
	public void openGameCircle() {
		launchAction("com.m4399.gamecenter.action.FORUMS_DETAILS", SdkEnvironment.getInstance().getGameInfo().getName());
	}

	/**
	 * 跳转详情页
	 *
	 * @param action
	 * @param gameName
	 */
	public void launchAction(String action, String gameName) {
		Context context = OperateCenter.getInstance().getConfig().getAppContext();
		Intent intent = new Intent(action);
		intent.setPackage("com.m4399.gamecenter");

		PackageManager pm = context.getPackageManager();
		// An empty list means nothing in the game center package answers this action, so a
		// fallback is taken instead.
		if ((pm.queryIntentActivities(intent,
				32).size() == 0)) {
			// The warning dialog needs a live activity; without one the download web page opens
			// straight away.
			if (activity != null && !activity.isFinishing()) {
				warnAndDownload(context);
			} else {
				openCustomWeb(context);
			}
			// This toast shows in both fallback cases, along with the dialog or web page.
			Toast.makeText(context, "您还没有安装最新版游戏盒", Toast.LENGTH_LONG).show();
		} else {
			SdkEnvironment env = SdkEnvironment.getInstance();

			// NEW_TASK is needed because the intent starts from the application context, not from
			// an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Passes forum, game, client, user, token and device ids so the game center can open
			// the page for this game and user.
			intent.putExtra("forums_id", env.getGameInfo().getForcumsId());
			intent.putExtra("game_id", env.getGameInfo().getChannelId());
			intent.putExtra("client_id", env.getGameInfo().getClientId());
			intent.putExtra("uid", env.getUserInfo().getUid());
			intent.putExtra("access_token", env.getUserInfo().getAccessToken());
			intent.putExtra("device_id", SdkEnvironment.getInstance().getDeviceInfo().getId());
			context.startActivity(intent);
		}
	}

	/**
	 * 当没有安装游戏盒的时候，进入自定义h5游戏盒的下载页面
	 */
	private void openCustomWeb(Context context) {
		Intent intent = new Intent(context, CustomWebActivity.class);
		// Started from a plain Context, so a new task is required.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("custom.web.url", SdkEnvironment.getInstance().getGameStoreUrl());
		context.startActivity(intent);
	}

	/**
	 * 打开用户中心
	 *
	 * @param context
	 */
	public static void openUserCenter(Context context) {
		Intent intent = new Intent(context, UserCenterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 当没有安装游戏盒的时候，弹出提示
	 *
	 * @param context
	 */
	private void warnAndDownload(final Context context) {
		// Built on the attached activity, which launchAction has already checked is alive.
		final BaseDialog dialog = new BaseDialog(activity);
		BaseDialog.DialogParams dp = new BaseDialog.DialogParams();
		dp.title = FtnnRes.RStringStr("m4399_ope_warnning");
		dp.message = String.format(FtnnRes.RStringStr("m4399_ope_pop_circle_warnning_msg"),
				SdkEnvironment.getInstance().getGameInfo().getName());
		dp.buttonTexts = new String[]{FtnnRes.RStringStr("m4399_ope_cancel"), FtnnRes.RStringStr
				("m4399_ope_to_download")};

		// The right button opens the download page and the left button only closes the dialog;
		// both dismiss it.
		dialog.applyParamsWithListeners(dp, new BaseDialog.RightButtonListener() {

			@Override
			public void onRightClick() {
				openCustomWeb(context);
				dialog.dismiss();
			}
		}, new BaseDialog.LeftButtonListener() {

			@Override
			public void onLeftClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	public void onConfigInited() {
		show();
	}

	public void destroy() {
		hidePopWindow();
		activity = null;
		// Drops the shared instance, so the next getInstance call builds a new hub.
		instance = null;
	}
}
