/*
 * Shows a quit confirmation that either reports quitting or sends the player to the forum app. The
 * constructor decides from the game's forum id whether the forum path is offered, and setupDialog
 * stores the quit listener, then builds and binds the views, so it must run before show. The quit
 * button reports true, the second button reports false after opening the forum when it is offered,
 * and the close icon only dismisses. openForum starts the forum app when an activity resolves its
 * action, and otherwise opens the game store URL in CustomWebActivity.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class QuitDialog extends Dialog {
	protected Context mContext;
	protected View rootView;
	protected Button btnQuitGame;
	protected Button btnGoGameCircle;
	protected TextView titleView;
	protected TextView messageView;
	protected ImageView closeButton;
	protected OperateCenter.OnQuitGameListener quitListener;
	private final String TAG = "DialogQuitPopWindow";
	private boolean forumsEnabled = true;

	public QuitDialog(Context context) {
		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
		// A forum id of zero or below turns the second button into a plain stay-in-game button.
		if (SdkEnvironment.getInstance().getGameInfo().getForcumsId() <= 0) {
			forumsEnabled = false;
		}
	}
	
	/**
	 * With layout ids ignored, the View overload called from init is the only way content gets
	 * set.
	 */
	@Override
	public void setContentView(int layoutResID) {
		
	}
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		int layoutId = FtnnRes.RLayout("m4399_ope_dialog_quit_window");
		rootView = inflater.inflate(layoutId, null);
		setContentView(rootView);
	}
	
	public void setupDialog(OperateCenter.OnQuitGameListener quitListener) {
		this.quitListener = quitListener;
		init();
		initViews();
	}
	
	protected void initViews() {
		btnQuitGame = (Button) rootView.findViewById(FtnnRes.RId("btn_dialog_quit_game"));
		btnGoGameCircle = (Button) rootView.findViewById(FtnnRes.RId("btn_dialog_go_gamecircle"));
		closeButton = (ImageView) rootView.findViewById(FtnnRes.RId("iv_dialog_title_close"));
		titleView = (TextView) rootView.findViewById(FtnnRes.RId("tv_dialog_title"));
		messageView = (TextView) rootView.findViewById(FtnnRes.RId("tv_dialog_msg"));
		// Without forums the close icon is hidden, because the relabelled second button already
		// dismisses without quitting.
		if (forumsEnabled) {
			messageView.setText(Html.fromHtml("<font color='#74C956'>4399游戏圈</font>是最热门的游戏讨论社区，礼包攻略应有尽有，惊喜不断，快点来看~"));
		} else {
			btnGoGameCircle.setText("留在游戏");
			closeButton.setVisibility(View.GONE);
			messageView.setText(Html.fromHtml("<font color='#74C956'>留在游戏</font>，享受更多精彩游戏内容"));
		}
		titleView.setText("你要退出游戏吗？");
		bindQuitClick();
		bindGoCircleClick();
		bindCloseClick();
	}

	private void bindQuitClick() {
		btnQuitGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				quitListener.onQuitGame(true);
				dismissIfShowing();
			}
		});
	}

	private void bindGoCircleClick() {
		// 进入游戏圈
		btnGoGameCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed on both paths, and the listener then always hears false
				// because the player chose not to quit.
				if  (forumsEnabled) {				
					dismissIfShowing();
					openForum();
				} else {
					dismissIfShowing();
				}
				
				quitListener.onQuitGame(false);
			}
		});
	}

	private void bindCloseClick() {
		// 关闭按钮
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissIfShowing();
			}
		});
	}

	@Override
	protected void onStop() {
		// Dismissing when the dialog stops keeps it from lingering, and dismissIfShowing prevents
		// a second dismiss.
		super.onStop();

		dismissIfShowing();
	}

	private void dismissIfShowing() {
		if (this.isShowing()) {
			dismiss();
		}
	}

	private void openWebPage(Context appContext) {
		startWebActivity(appContext);
	}

	private void startWebActivity(Context appContext) {
		Intent intent = new Intent(appContext, CustomWebActivity.class);
		// The application context has no task of its own, so a new-task flag is needed to start an
		// activity from it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("custom.web.url", SdkEnvironment.getInstance().getGameStoreUrl());
		appContext.startActivity(intent);
	}
	public void openForum() {		
		Context appContext = OperateCenter.getInstance().getConfig().getAppContext();
		Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
		intent.setPackage("com.m4399.gamecenter");
		// 未安装盒子，跳转盒子官网
		if (appContext.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER).size() == 0) {
			// Both branches end in startWebActivity, as openWebPage only delegates to it.
			if (mContext != null && !((Activity) mContext).isFinishing()) {
				openWebPage(appContext);
			} else {
				startWebActivity(appContext);
			}
            String tips = "您还没有安装最新版游戏盒";
			Toast.makeText(appContext, tips, Toast.LENGTH_LONG).show();
		} else {

			SdkEnvironment env = SdkEnvironment.getInstance();

			FtnnLog.d(TAG, "Forcums ID " + env.getGameInfo().getForcumsId());
			FtnnLog.d(TAG, "uid " + env.getUserInfo().getUid());

			// CLEAR_TOP reuses an existing forum screen in the target task, and the extras carry
			// the forum, client, user, token and device ids.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("forums_id", env.getGameInfo().getForcumsId());
			intent.putExtra("client_id", env.getGameInfo().getClientId());
			intent.putExtra("uid", env.getUserInfo().getUid());
			intent.putExtra("access_token", env.getUserInfo().getAccessToken());
			intent.putExtra("device_id", env.getDeviceInfo().getId());
			appContext.startActivity(intent);
		}
	}

}
