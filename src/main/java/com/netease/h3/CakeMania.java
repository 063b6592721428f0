/*
 * Hosts a Cocos2d-x game in one Android activity and links its native code to Android and library
 * services: account login, logout and order checks through SdkMgr, repeating local notifications
 * through AlarmManager, avatar picking and cropping, voice recording and playback, social sharing,
 * location lookup, and update dialogs. Native code calls the static entry points, and these reach
 * the activity through the static instance field, so none of them may run before onCreate assigns
 * it. Results go back to native code through the native callback methods, and some of these are
 * queued onto the GL thread with runOnGLThread. Dialogs, the avatar chooser and the game-master
 * pages are posted through static Handlers, so they run on the Handler's thread rather than on the
 * caller's.
 */
package com.netease.h3;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.netease.ntsharesdk.OnShareEndListener;
import com.netease.ntsharesdk.ShareArgs;
import com.netease.ntsharesdk.ShareMgr;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnContinueListener;
import com.netease.ntunisdk.base.OnExitListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.libunisdkgmbridge.UnisdkNtGmBridge;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * SdkMgr calls loginDone, logoutDone, orderCheckDone, continueGame and exitApp on this activity,
 * but only after initSDK registers it as the listener on a successful init. ShareMgr calls
 * onShareEnd once initShareSDKMgr has run.
 */
public class CakeMania extends Cocos2dxActivity implements OnShareEndListener, OnContinueListener,
		OnExitListener, OnLoginDoneListener, OnLogoutDoneListener, OnOrderCheckListener{

	public static final String TAG_KEY = "cake_mania";
	/**
	 * portrait_handler is the only handler that handles this code, so it cannot clash with the
	 * MessageBox codes that have the same value.
	 */
	public static final int MSG_MAKE_PORTRAIT = 1;
	
	/**
	 * gmbridge_handler handles codes 2 to 4, which are sent by openGMSite, openDevGMSite and
	 * launchBrowser.
	 */
	public static final int MSG_OPEN_GMSITE = 2;
	public static final int MSG_OPEN_DEV_GMSITE = 3;
	public static final int MSG_LAUNCH_BROWSER = 4;
	
	/**
	 * onActivityResult dispatches on the gallery (100) and camera (101) codes. Crop results come
	 * back under Crop.REQUEST_CROP instead.
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 100;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 101;
	private static final int REQUEST_CODE_CROP_IMAGE_FROM_PHONE = 104;
	private static final int REQUEST_CODE_CROP_IMAGE_FROM_CAMERA = 105;
	
	/**
	 * ngShareHome's switch reads these codes. An int outside 0..4 reaches no case, so nothing is
	 * shared.
	 */
	public static final int SHARE_PLAT_FORM_WEIXIN = 0;
	public static final int SHARE_PLAT_FORM_WEIXINBLOG = 1;
	public static final int SHARE_PLAT_FORM_WEIBO = 2;
	public static final int SHARE_PLAT_FORM_YIXIN = 3;
	public static final int SHARE_PLAT_FORM_YIXINBLOG = 4;
	
	/**
	 * These bounds are passed to Crop.withMaxSize, and max_crop_width is also the target width of
	 * the large avatar in onActivityResult.
	 */
	public static final int max_crop_width = 600;
	public static final int max_crop_height = 600;
	public static final int convert = 1000;
    public static final String  IMAGE_UNSPECIFIED = "image/*";
	
	private IWeiboShareAPI mWeiboShareAPI;// weibo sdk
	private Cocos2dxGLSurfaceView glSurfaceView;
 	/**
 	 * This is set in onCreate. Every static entry point dereferences it without a null check,
 	 * except changeToGLContentView.
 	 */
 	protected static CakeMania instance = null;	
	/**
	 * This holds the "PendingIDs" string, a comma-terminated list of alarm ids such as
	 * "123,-456,". It is kept so that scheduled alarms can still be cancelled after a restart.
	 */
	private SharedPreferences m_notif_shared;
	public static final String SHARE_NOTIFY_KEY = "CakeMina_notify";
	public static final String ALARM_ACTION = "CakeMina_ScheduleNotice";
	public static final String MSG_KEY = "notify_msg";
	
	/* 记录app是否处于后台 */
	public static final String SHARE_APP_BGROUND_KEY="CakeMina_activity_in_bgrounrd";
	private boolean activityVisible;
	
	static {
		// These libraries load when the class initializes, so the native methods declared here can
		// resolve before any of them is called.
		System.loadLibrary("fmodex");
		System.loadLibrary("fmodevent");
		System.loadLibrary("CakeMania");
	}
	
	public boolean isActivityVisible() {
		return activityVisible;
	}
	
	/**
	 * The flag is written to the "value" key of the SHARE_APP_BGROUND_KEY preferences: false on
	 * resume, true on pause. commit() writes it at once, so the stored state matches the lifecycle
	 * step that has just run.
	 */
	protected void activityResumed() {
		System.out.println("--CakeMania::activityResumed--");
		SharedPreferences prefs = getSharedPreferences(SHARE_APP_BGROUND_KEY, Context.MODE_PRIVATE);
		prefs.edit().putBoolean("value", false).commit();
	}

	protected void activityPaused() {
		System.out.println("--CakeMania::activityPaused--");
		SharedPreferences prefs = getSharedPreferences(SHARE_APP_BGROUND_KEY, Context.MODE_PRIVATE);
		prefs.edit().putBoolean("value", true).commit();
	}
	
	protected View mSplashView = null;
	protected static AlertDialog alertDialog = null;

	/**
	 * This carries a dialog's title, message and optional url to mHandler through Message.obj. The
	 * two-argument form sets url to "", which suits the new-version dialog because it never reads
	 * the url.
	 */
	public static class DialogData
	{
		public DialogData(String t, String m)
		{
			title = t;
			message = m;
			url = ""; 
		}
		public DialogData(String t, String m, String url)
		{
			title = t;
			message = m;
			this.url = url; 
		}
		public String title;
		public String message;
		public String url;
	}

	/**
	 * These values overlap MSG_MAKE_PORTRAIT and the game-master codes, but only mHandler reads
	 * them.
	 */
	private static final int MSG_MessageBox_Forced   = 1;
	private static final int MSG_MessageBox_Select = 2;
	private static final int MSG_MessageBox_NewVersion = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		// initSDK runs first, so the SDK is initialised before the game-master bridge sees the
		// launch intent and before the later init steps run.
		super.onCreate(savedInstanceState);
		
		/*** 初始化，SDK接入代码 ***/
		initSDK();
		
		/*以下为GameMaster代码*/
		UnisdkNtGmBridge.getInst().handleNewIntent(this, getIntent());
		
		// The splash layout sits over the GL view in the same frame layout until
		// changeToGLContentView removes it.
		mSplashView = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
		// Add splash on top of the GLSurfaceView
		getFrameLayout().addView(mSplashView);
		// Ensure we're in full screen mode
		setNavVisibility(false);
		setContentView(getFrameLayout());
		// instance is assigned here, so static calls from native code reach this activity from
		// this point on.
		instance = this;
		
		// The preferences must be loaded before any pushMessage or removeMessage call, because
		// those calls read and write PendingIDs through this field.
		m_notif_shared = getSharedPreferences(SHARE_NOTIFY_KEY, MODE_PRIVATE); 
		initLocationManager();
		
		initAudioRecorder();
		initShareSDKMgr();
		
		System.out.println("--onCreate--");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		/*** 自转屏处理，SDK接入代码 ***/
		SdkMgr.getInst().handleOnConfigurationChanged(newConfig);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		/*** 处理window焦点变更事件，SDK接入代码 ***/
		SdkMgr.getInst().handleOnWindowFocusChanged(hasFocus);
	}
		
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		/*** 处理LaunchMode为SingleTask下的onNewIntent，SDK接入代码 ***/
		SdkMgr.getInst().handleOnNewIntent(intent);
		
		/*处理onNewIntent，Gamemaster接入代码*/
		UnisdkNtGmBridge.getInst().handleNewIntent(this, intent);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		/*** 处理系统回收情况，SDK接入代码 ***/
		SdkMgr.getInst().handleOnSaveInstanceState(outState);
	}
		
	@Override
	protected void onDestroy(){
		super.onDestroy();
		System.out.println("--onDestroy--");
		// Location updates are stopped on every destroy.
		stopLocation();
		
		// The SDK instance is torn down and the process exits only when the activity is really
		// finishing. Ending the process means every static field, such as instance, the handlers
		// and the recorder state, starts fresh on the next launch.
		if(isFinishing()){
			SdkMgr.destroyInst();
			System.exit(0);
		}
	}
		
	@Override
	protected void onStart(){
		super.onStart();
		
		SdkMgr.getInst().handleOnStart();
		
		System.out.println("--onStart--");
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		SdkMgr.getInst().handleOnRestart();
		System.out.println("--onRestart--");
	}

	@Override
	protected void onStop(){
		super.onStop();
		
		stopLocation();
		SdkMgr.getInst().handleOnStop();
		System.out.println("--onStop--");
	}
		
	@Override
	protected void onPause(){
		// Location is stopped before the SDK's pause hook and the background flag are written, and
		// super.onPause runs last.
		stopLocation();
		SdkMgr.getInst().handleOnPause();
		activityPaused();
		super.onPause();
		System.out.println("--onPause--");
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		SdkMgr.getInst().handleOnResume();
		activityResumed();
		System.out.println("--onResume--");
	}
		

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// This requests a 5-6-5 RGB surface with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		// Returning false leaves every touch event unconsumed, so the GL view's own handling still
		// receives it.
		glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	    return glSurfaceView;
	}
	public View getSplashView()
	{
		return mSplashView;
	}
	/**
	 * Native code calls this once it is ready to show the game. It does nothing if instance is
	 * null. Otherwise it removes the splash view on the UI thread, because views may only be
	 * changed there.
	 */
	public static void changeToGLContentView()
	{
		Log.d(Cocos2dxActivity.class.getSimpleName(),"changeToGLContentView");
		if(instance !=null)
			instance.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// postInvalidate requests a redraw of the container, since removing the child
					// alone does not trigger one.
					instance.getFrameLayout().postInvalidate(); //removing doesn't force the container to redraw
					instance.getFrameLayout().removeView(instance.getSplashView());
				}  
			 });
	}

	/**
	 * This schedules a repeating wake-up alarm that broadcasts ALARM_ACTION to AlarmReceiver,
	 * carrying the notification id and the text. The id is the key's hashCode, so the same key
	 * always maps to the same alarm.
	 */
	public void pushMessage_imp(String text , String key , int repeat ,float delay) {
		System.out.println("---pushMessage:"+key);
		
		// Two different keys with equal hashCodes share one id, and scheduling the second one
		// cancels the first.
		int notify_id = key.hashCode();
		Intent intent_alarm = new Intent(this, AlarmReceiver.class);
		intent_alarm.setAction(ALARM_ACTION);
		intent_alarm.putExtra("id", notify_id);
		intent_alarm.putExtra("notice_text", text);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so
		// re-pushing a key reschedules its alarm instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(this, notify_id, intent_alarm, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		  
		// The interval is chosen from repeat: 1 gives one day; 2 gives one hour; 3 gives 3,600,000
		// / 60 = 60,000 ms; 4 gives 3,600,000 / 3600 = 1,000 ms. Any other value leaves 0.
		long intervalTime = 0;
		//1:day 2:hour 3:minute 4:second
		if(repeat == 1)
			intervalTime = AlarmManager.INTERVAL_DAY;
		else if(repeat == 2)
			intervalTime = AlarmManager.INTERVAL_HOUR;
		else if(repeat == 3)
			intervalTime = AlarmManager.INTERVAL_HOUR/60;
		else if(repeat == 4)
			intervalTime = AlarmManager.INTERVAL_HOUR/3600;
		
		long firstTime = SystemClock.elapsedRealtime();// 获得当前手机已经运行的时间   
		// delay is taken as milliseconds and cut to a long. For example, 5000.7f makes the first
		// alarm fire about 5 s after now on the elapsed-realtime clock, which keeps counting
		// through sleep.
		firstTime += (long) delay;
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, intervalTime, sender);
		// The id is appended without checking for an existing copy, so pushing the same key twice
		// stores the id twice. removeMessageByKey later drops every copy.
		m_notif_shared.edit().putString("PendingIDs", m_notif_shared.getString("PendingIDs", "") + notify_id + ",").commit();
	  }
	
	/**
	 * This is the static entry point for native code. It forwards to pushMessage_imp on instance.
	 */
	public static void pushMessage(String message , String key , int repeats , float delay) {
		instance.pushMessage_imp(message, key, repeats , delay);
	}
	
	public static void removeMessage(String key) {
		instance.removeMessageByKey(key);
	}
	
	/**
	 * This removes the key's id from PendingIDs and cancels its alarm. A key that was never
	 * scheduled leaves the list as it was and cancels nothing.
	 */
	public void removeMessageByKey(String key) {
		System.out.println("---removeMessage:"+key);
		
		int notify_id = key.hashCode();
		String notice_string = Integer.toString(notify_id);
		
		/*
		 * 取消定时任务
		 */
		String[] pending_id_strings = m_notif_shared.getString("PendingIDs", "").split(",");
		String pending_ids_string = "";
		// Every token equal to the id is skipped and empty tokens are dropped. For example,
		// "12,34,12," with key id 12 becomes "34,".
		for(int i = 0; i < pending_id_strings.length; i++) {
			if(notice_string != null && notice_string.equals(pending_id_strings[i]))
				continue;
			if(pending_id_strings[i].length() > 0)
				pending_ids_string += pending_id_strings[i] + ",";
		}
		m_notif_shared.edit().putString("PendingIDs", pending_ids_string).commit();
		
		Intent intent1 = new Intent(this, AlarmReceiver.class);
		intent1.setAction(ALARM_ACTION);
		// PendingIntent matching ignores extras, so an intent with the same component, action and
		// request code finds the one made in pushMessage_imp. FLAG_NO_CREATE returns null when
		// there is none, and then no cancel is needed.
		PendingIntent sender = PendingIntent.getBroadcast(this, notify_id, intent1, PendingIntent.FLAG_NO_CREATE);
		
		if(sender != null) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
		}
		
	}
	
	/**
	 * This cancels every shown notification of this app, then every alarm id recorded in
	 * PendingIDs.
	 */
	public void removeAllMessage_imp() {
		System.out.println("---removeAllMessage----");
		/*
		 * 取消所有通知
		 */
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		/*
		 * 取消定时任务
		 */
		String pending_ids_string = m_notif_shared.getString("PendingIDs", "");  
		// The stored list is cleared before the loop, so ids that fail to parse are still
		// forgotten.
		m_notif_shared.edit().putString("PendingIDs", "").commit();
		String[] pending_id_strings = pending_ids_string.split(",");
		for(int i = 0; i < pending_id_strings.length; i++) {
			try {
				// An empty stored list splits into one empty token, which throws
				// NumberFormatException. The catch ignores it, as it does any other malformed
				// token.
				int pending_id = Integer.parseInt(pending_id_strings[i]);
				
				Intent intent1 = new Intent(this, AlarmReceiver.class);
				intent1.setAction(ALARM_ACTION);
				PendingIntent sender = PendingIntent.getBroadcast(this, pending_id, intent1, PendingIntent.FLAG_NO_CREATE); 

				if(sender != null) {
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.cancel(sender);
				}
			} catch(java.lang.NumberFormatException e) {
				
			}
		}
	}
	public static void exitGame(){
		instance.exitApp();
	}
	
	public static void removeAllMessage() {
		instance.removeAllMessage_imp();
	}
	
	public void openURL(String url) {
		// 打开浏览器网页
		Uri uri = Uri.parse(url);  
		Intent it = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(it);
	}
	
	public static void openUrl(String url){
		instance.openURL(url);
	}


	/***
	 * 初始化、读取配置变量，SDK接入代码 
	 ***/
	private void initSDK(){
		//init sdk
		SdkMgr.init(this);
		SdkMgr.getInst().setGlView(glSurfaceView);
	
		// These properties are set before ntInit, so the SDK reads them during its own
		// initialisation.
		SdkMgr.getInst().setPropInt("SCR_ORIENTATION", 2);
		SdkMgr.getInst().setPropInt("FLOAT_BTN_POS", 2);
		SdkMgr.getInst().setPropStr("iscocos2d", "true");    //cocos2d-x项目必须添加此条

		// MUST set ture if you switch accounts just with sdk ui
		SdkMgr.getInst().setPropStr("GAME_INNER_SWITCH_USER", "true");

		// The listeners are registered only when the init code is 0. On any other code, login,
		// logout, order, continue and exit callbacks never reach this activity.
		SdkMgr.getInst().ntInit( new OnFinishInitListener() {
			// ** sdk 初始化结果，在此回调处理, 参数code为sdk返回的状态码
			public void finishInit(int code) {
				if (code == 0) {
					SdkMgr.getInst().setLoginListener(CakeMania.this, 2 /*PRIO*/);
					SdkMgr.getInst().setLogoutListener(CakeMania.this, 2 /*PRIO*/);
					SdkMgr.getInst().setOrderListener(CakeMania.this, 2 /*PRIO*/);
					SdkMgr.getInst().setContinueListener(CakeMania.this, 2 /*PRIO*/);
					SdkMgr.getInst().setExitListener(CakeMania.this, 2 /*PRIO*/);
				} 

				Log.i("sdk test", "onfinishlogin:" + code);
			}
		});
		// The channel is passed to native code right after ntInit is called, without waiting for
		// finishInit.
		sdkCallbackInit(SdkMgr.getInst().getChannel());
	}

	/**
	 * These callbacks are implemented in the loaded native library.
	 */
	public static native void sdkCallbackInit(String channelId);
	public static native void sdkCallbackLogin(String uid, String token, String deviceid, String channel,
			String pay_channel, String platform, String app_channel,
			String udid, String sdk_version, String cpid, String mac_address,
			String ip_address);
	public static native void sdkCallbackLogout(Boolean force_logout);
	public static native void sdkCallbackOrderCheckDone(String oid, String bid, int status);
	public static void sdk_login()
	{
		System.out.println("sdk_login");
		SdkMgr.getInst().ntLogin();
	}
	public static void sdk_logout()
	{
		System.out.println("sdk_logout");
		SdkMgr.getInst().ntLogout();
	}
	
	public static void sdk_manage()
	{
		System.out.println("sdk_manage");
		SdkMgr.getInst().ntOpenManager();
	}
	
	/**
	 * OrderInfo.regProduct is called, and then the product's arguments are logged.
	 */
	public static void sdk_reg_product(String pId, String pName, float pPrice, int eRatio)
	{
		OrderInfo.regProduct(pId, pName, pPrice, eRatio);
		System.out.println("sdk_reg_product(" + pId + ", " + pName + "," + pPrice + ", " + eRatio + ")");
	}

	/**
	 * This builds an OrderInfo from the product id, order id and description and asks the SDK to
	 * check it. The result arrives later in orderCheckDone.
	 */
	public static void sdk_check_order(String pId, String oid, String cbInfo, String ext)
	{
		OrderInfo oi = new OrderInfo(pId);
		oi.setOrderId(oid);
		oi.setOrderDesc(cbInfo);
		
		// An empty ext leaves the extra field unset. A null ext fails the equals test and is
		// passed to setOrderEtc as null.
		if (!"".equals(ext))
		{
			oi.setOrderEtc(ext);
		}
				
		SdkMgr.getInst().ntCheckOrder(oi);
		System.out.println("sdk_check_order(" + pId + ", " + oid + ", " + cbInfo + ", " + ext + ")");
		System.out.println("order err?: " + oi.getOrderErrReason());
	}

	public static boolean sdk_has_manager()
	{
		return SdkMgr.getInst().hasFeature("FEATURE_HAS_MANAGER");
	}

	/**
	 * 查询是否支持注销
	 */
	public static boolean sdk_can_logout()
	{
		return SdkMgr.getInst().hasFeature("FEATURE_HAS_LOGOUT");
	}

	public static boolean sdk_need_united_login()
	{
		return SdkMgr.getInst().hasFeature("FEATURE_NEED_UNITED_LOGIN");
	}

	/**
	 * 查询是否存在退出视图
	 */
	public static boolean sdk_has_exit_view()
	{
		return SdkMgr.getInst().hasFeature("FEATURE_EXIT_VIEW");
	}
	
	/**
	 * 显示或隐藏悬浮球 
	 */
	public static void sdk_set_float_btn_visible(boolean visible)
	{
		SdkMgr.getInst().ntSetFloatBtnVisible(visible);
	}

	/**
	 * This stores the account id and session as the SDK's UIN and SESSION properties, the same
	 * keys loginDone reads. The log shows *** in place of the session.
	 */
	public static void sdk_set_uid_and_session(String uid, String session)
	{
		System.out.println("sdk_set_uid_and_session(" + uid + ", ***)");
		
		SdkMgr.getInst().setPropStr("UIN", uid);
		SdkMgr.getInst().setPropStr("SESSION", session);
	}
	
	public static void upload_user_info(String uid, String name, String grade, String host_id, String host_name)
	{
		System.out.println("upload_user_info(" + uid + ", " + name + ", " + grade + ", " + host_id + ", " + host_name + ")");
		
		SdkMgr.getInst().setUserInfo("USERINFO_UID", uid);
		SdkMgr.getInst().setUserInfo("USERINFO_NAME", name);
		SdkMgr.getInst().setUserInfo("USERINFO_GRADE", grade);
		SdkMgr.getInst().setUserInfo("USERINFO_HOSTID", host_id);
		SdkMgr.getInst().setUserInfo("USERINFO_HOSTNAME", host_name);
		
		SdkMgr.getInst().ntUpLoadUserInfo();
	}

	/**
	 * This stores the ids like sdk_set_uid_and_session, also sets USERINFO_HOSTID, and then
	 * reports the game login as successful to the SDK.
	 */
	public static void sdk_coolpad_login_success(String uid, String session, String cp_channel_uid)
	{
		System.out.println("sdk_coolpad_login_success(" + uid + ", ***, " + cp_channel_uid + ")");
		
		SdkMgr.getInst().setPropStr("UIN", uid);
		SdkMgr.getInst().setPropStr("SESSION", session);
		SdkMgr.getInst().setUserInfo("USERINFO_HOSTID", cp_channel_uid);
		
		SdkMgr.getInst().ntGameLoginSuccess();
	}
	
	/**
	 * The SDK's exit view is opened when the SDK reports FEATURE_EXIT_VIEW. Otherwise the game
	 * exits directly through exitApp.
	 */
	public static void try_exit_game()
	{
		if (sdk_has_exit_view())
		{
			System.out.println("ntOpenExitView");
			SdkMgr.getInst().ntOpenExitView();
		}
        else
        {
            System.out.println("exitApp");
            CakeMania.instance.exitApp();
        }
	}

	/**
	 * On code 0, this collects the session and device details from the SDK and passes all twelve
	 * values to native code in one call. Code 12 is reported to native code as a forced logout.
	 * Any other code is ignored.
	 */
	public void loginDone(int code) {
		// **登录结果会在此处回调
		if (code == 0) {
			GamerInterface sdk = SdkMgr.getInst();
			String uid = sdk.getPropStr("UIN");
			// Each double quote in the session token is escaped with a backslash before it goes to
			// native code, so ab"c becomes ab\"c.
			String token = sdk.getPropStr("SESSION").replace("\"", "\\\"");
			String deviceid = sdk.getPropStr("DEVICE_ID");
			String channel = sdk.getChannel();
			String pay_channel = sdk.getPayChannel();
			String platform = sdk.getPlatform();
			String app_channel = sdk.getChannel();
			String udid = sdk.getUdid();
			String sdk_version = sdk.getSDKVersion(channel);
			String cpid = sdk.getPropStr("CPID");
			// A missing CPID property becomes "", so native code never receives null for it.
			if (cpid == null)
			{
				cpid = "";
			}
			
			String macAddress = UniSdkUtils.getMacAddress(this.getContext());
			String ipAddress = UniSdkUtils.getLocalIpAddress(this.getContext());
			
			System.out.println("loginDone: " + uid + ", ***, " + deviceid + ", "
								+ channel + ", " + pay_channel + ", " + platform + ", "
								+ app_channel + ", " + udid + ", " + sdk_version + ", "
								+ cpid + ", " + macAddress + ", " + ipAddress);
			
			sdkCallbackLogin(uid, token, deviceid, channel, pay_channel, platform, app_channel
							, udid, sdk_version, cpid, macAddress, ipAddress);
		} else if (code == 12) {
			System.out.println("loginDone: need relogin");
			sdkCallbackLogout(true);
		}
	}

	/**
	 * Code 0 reports a normal logout and code 3 a forced one. Other codes send nothing to native
	 * code.
	 */
	public void logoutDone(int code) {
		// **登出结果会在此处回调
		if (code == 0) {
			System.out.println("logoutDone: ok");
			sdkCallbackLogout(false);
		} else if (code == 3) {
			System.out.println("logoutDone: need relogin");
			sdkCallbackLogout(true);
		}
	}
	
	/**
	 * This passes the checked order's id, product id and status straight to native code.
	 */
	public void orderCheckDone(OrderInfo oi) {
		String sn = oi.getOrderId();
		String bid = oi.getProductId();
		int status = oi.getOrderStatus();
		
		sdkCallbackOrderCheckDone(sn, bid, status);
	}

	public void continueGame() {
	}
	
	/**
	 * The SDK is told to exit first, then the activity finishes. onDestroy then sees isFinishing
	 * and ends the process.
	 */
	public void exitApp() { //游戏执行退出处理。
		SdkMgr.getInst().exit();
		this.finish();
	}
	
	/**
	 * If the SDK cannot show its exit view, the activity still finishes, so the exit request is
	 * not lost.
	 */
	@Override
	public void  onOpenExitViewFailed() {
		this.finish();
	}
	
	/**
	 * This may be called from any thread. It hands save_fname to portrait_handler, which shows the
	 * chooser.
	 */
	public static void onStartMakeImage(String save_fname)
	{
		Message msg = new Message();
		msg.what = MSG_MAKE_PORTRAIT;
		Bundle bundle = new Bundle();
		bundle.putString("save_fname", save_fname);
		msg.setData(bundle);
		portrait_handler.sendMessage(msg);
	}
	
	/**
	 * This handles MSG_MAKE_PORTRAIT. It stores the target path on instance, because the crop step
	 * in onActivityResult needs it later, then shows the two-item chooser.
	 */
	static Handler portrait_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MAKE_PORTRAIT:
			{
				Bundle bundle = msg.getData();
				instance.save_fname = bundle.getString("save_fname");
				System.out.println("set save_name " + instance.save_fname );
				// 自定义对话框
				String[] items = {"手机相册","手机拍照"};
				instance.imageChooseItem(items);
				
			}
			break;
			
			}
		}
	};
	
    /**
     * save_fname is written by portrait_handler and read in onActivityResult and on the GL thread.
     * Its file name needs an extension, because the crop step inserts "_big" before the last dot.
     */
    private volatile String save_fname = null;
    private volatile String portrait_fname = null;
    
	/**
	 * Item 0 opens the gallery and item 1 opens the camera. The indices follow the order of the
	 * items array built in portrait_handler.
	 */
	public void imageChooseItem(CharSequence[] items)
	{
		AlertDialog imageDialog = new AlertDialog.Builder(this).setTitle("设置头像").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item)
			{
		        //这里item是根据选择的方式
		        //在items数组里面定义了两种方式，拍照的下标为1所以就调用拍照方法
		        if(item==0)
		        {
					// The gallery result comes back under code 100, with the chosen image's Uri in
					// the returned data.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(IMAGE_UNSPECIFIED);
					startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
		        }
		         else if(item==1)
		         {
                     // The camera writes its full-size photo to temp.jpg in external storage.
                     // onActivityResult later reads it back through the same makeExternalUri call.
                     Intent intentC = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
                     intentC.putExtra(MediaStore.EXTRA_OUTPUT, makeExternalUri("temp.jpg"));
                     startActivityForResult(intentC, REQUEST_CODE_GETIMAGE_BYCAMERA); 
		         }
		    }
		    }).create();
		imageDialog.show();
	}
	
	/**
	 * This returns a file Uri under the writable path's images folder, creating the folder and an
	 * empty file if they are missing. A creation failure is only logged, and the Uri is returned
	 * anyway.
	 */
	public Uri makeUri(String fname) {
	    File file = new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/images/", fname);
	    File parent = file.getParentFile();
	    if(!parent.exists()) {
	    	parent.mkdirs();
	    }
	    if(!file.exists()) {
	    	try {
	    		file.createNewFile();
	    	} catch(Exception e) {
	    		System.out.println("makeUri except " + e.toString());
	    	}
	    }
		return Uri.fromFile(file);
	}
	
	/**
	 * This reads /etc/vold.fstab and collects the path two space-separated tokens after each one
	 * containing "dev_mount", keeping only paths that exist. Any exception while reading or
	 * scanning gives an empty list.
	 */
	private static  ArrayList<String> getDevMountList() {  
		ArrayList<String> list;
		try {
		    File fsrc = new File("/etc/vold.fstab");
		    FileInputStream fin = new FileInputStream(fsrc);
		    // available() is used as the whole file length, and one read fills the buffer.
		    int length = fin.available();
		    byte[] buffer = new byte[length];
		    fin.read(buffer);
		    String content = EncodingUtils.getString(buffer, "UTF-8");
		    fin.close();

			String[] toSearch = content.split(" ");  
			list = new ArrayList<String>();  
			for (int i = 0; i < toSearch.length; i++) {  
				if (toSearch[i].contains("dev_mount") && new File(toSearch[i+2]).exists()) {  
			 	    list.add(toSearch[i+2]);
				}  
			} 
		} catch(Exception e) {
			list = new ArrayList<String>();
		}
		return list;
	} 
	
	/**
	 * A mounted primary external storage is returned at once. Otherwise the mount list is probed:
	 * a writable directory passes only if a timestamped test directory can be created inside it
	 * and deleted again. The result is null when no candidate passes.
	 */
	public static String getExternalSdCardPath() {  
		String path = null;  
		String state = Environment.getExternalStorageState(); 
		//这里只考虑手机自带SD卡  
		System.out.println("---------------- state = " + state);
		if(state.equals(Environment.MEDIA_MOUNTED)){  
			path = Environment.getExternalStorageDirectory().getAbsolutePath(); 
			System.out.println("path = " + path);
			return path;  
		} 
		
		ArrayList<String> devMountList = getDevMountList();
		// path is overwritten on each writable directory, so only the last one that reports
		// writable decides the result.
		for(String devMount : devMountList) {  
			File file = new File(devMount);  
			
			if (file.isDirectory() && file.canWrite()) {   
				path = file.getAbsolutePath(); 
				
				String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());  
				File testWritable = new File(path, "test_" + timeStamp);  

				if(testWritable.mkdirs()) {
					testWritable.delete();    
				} else {
					path = null;
				}  
			}     
		}
		
		if(path != null) {
			return new File(path).getAbsolutePath();  
		}
		 return null;  
	} 
	
	/**
	 * This falls back to the Cocos2d-x writable path when no external storage passes the probe. It
	 * then creates the parent folders and an empty file, like makeUri.
	 */
	public Uri makeExternalUri(String fname) {
		String extendFilePath = getExternalSdCardPath();
		if(extendFilePath == null) {
			extendFilePath =  Cocos2dxHelper.getCocos2dxWritablePath();
		}
		
		File file = new File(extendFilePath, fname);
		File parent = file.getParentFile();
		if(!parent.exists()) {
			parent.mkdirs();
		}
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch(Exception e) {
				System.out.println("makeExternalUri except " + e.toString() + ", path = " + file.getAbsolutePath());
			}
		}
		return Uri.fromFile(file);
	}
	
	/**
	 * On API 18 and later, the crop activity starts at once. On older versions it is posted on a
	 * new Handler and starts 200 ms later, using instance as the context.
	 */
	private void startCrop(final Uri source, final Uri outputUri)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    	new Crop(source).output(outputUri).asSquare().withMaxSize(max_crop_width, max_crop_height).start(this);
		} else {
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
			    @Override
			    public void run() {
			    	new Crop(source).output(outputUri).asSquare().withMaxSize(max_crop_width, max_crop_height).start(instance);
			    }
			};
			handler.postDelayed(runnable, 200);
		}
	}
	
	//图片裁剪的onActivityResult回调时，上面定义的outputUri存放在data中
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // A gallery result with no data or no Uri starts nothing. The chosen image is cropped
	     // into the internal images/temp.jpg.
	     if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
	    	 if (data != null) {
		             Uri selectedImage = data.getData();
		             System.out.println("onActivityResult, REQUEST_CODE_GETIMAGE_BYSDCARD");
		             if (selectedImage != null) {
		                 startCrop(selectedImage, makeUri("temp.jpg"));
		             }
		         }
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
	    	 // A cancelled camera shot skips the crop. It also returns before the result is
	    	 // forwarded to the SDK at the end of this method.
	    	 if(resultCode != RESULT_OK)
	             return;
	    	 System.out.println("onActivityResult, REQUEST_CODE_GETIMAGE_BYCAMERA");
	    	 startCrop(makeExternalUri("temp.jpg"), makeUri("temp.jpg"));
	    } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
	    	    // Only a successful crop reaches this point. The cropped file is decoded, and if
	    	    // decoding fails, nothing is saved and native code is not notified.
	    	    BitmapFactory.Options options = new BitmapFactory.Options();
		    	options.inPreferQualityOverSpeed = true; 
	    	    Bitmap bmp = BitmapFactory.decodeFile(Crop.getOutput(data).getPath(), options);
	    	    
                if(bmp != null) {
	    	    System.out.println("bitmap width = " + bmp.getWidth() + " height = " + bmp.getHeight());
	    		int width = bmp.getWidth();
	    		File f = new File(save_fname);
	    		String fileName = f.getName();
	    		// The suffix runs from the last dot, and "_big" goes in front of it. For example,
	    		// /x/head.png gives /x/head_big.png.
	    		String suffix = fileName.substring(fileName.lastIndexOf(".")); 
	    		StringBuilder builder = new StringBuilder(save_fname);
	    		builder.insert(save_fname.length() - suffix.length(), "_big");
	    		String big_fname = builder.toString();
	    		System.out.println("big_fname = " + big_fname);
	    		// The large copy is scaled to 600 px wide and the small one to 120 px wide. For a
	    		// 600 px crop the scales are 1.0 and 0.2, giving 600x600 and 120x120. A 300 px
	    		// crop is scaled up 2.0 times for the large copy.
	    		save_img(bmp, big_fname, (float)max_crop_width/(float)width);
	    		System.out.println("small_fname = " + save_fname);
	    		save_img(bmp, save_fname, (float)120/(float)width);
	    		
	    	    // After 100 ms, native code is told on the GL thread that the small image at
	    	    // save_fname is ready.
	    	    new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
	    	        	instance.runOnGLThread(new Runnable()
	    	    	    {
	    	    	    	public void run() {
								onEndMakeImage(instance.save_fname);
	    	    	    	}
	    	    	    });
					}
	    	    }, 100);
                }
	    }
	    // Every result, including the camera and crop ones, is also forwarded to the SDK, except a
	    // camera result that was not OK.
	    SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
	 
	 }
	
	 /**
	  * This draws bmp into a new ARGB_8888 bitmap whose size is the original times scale, cut to
	  * ints, then writes it to fname. The source bitmap is left alone, and only the scaled copy is
	  * recycled.
	  */
	 private void save_img(Bitmap bmp, String fname, float scale) {
		 	Bitmap small_bmp = Bitmap.createBitmap((int)(bmp.getWidth() * scale) , (int)(bmp.getHeight() * scale), Bitmap.Config.ARGB_8888);
		 	Canvas canvas = new Canvas(small_bmp);
		 	final RectF dstRect = new RectF(0, 0, small_bmp.getWidth(), small_bmp.getHeight());
		 	final Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			Paint paint = new Paint();
			paint.setAntiAlias(true);//当要画圆形或者弧线的时候最好设置抗锯齿
			paint.setFilterBitmap(true);//给位图设置双线性过滤滤镜
			paint.setDither(true);//设置增加图像的抖动处理
			
	    	canvas.drawBitmap(bmp, srcRect, dstRect, paint);
	    	System.out.println("scaled bmp width height " + small_bmp.getWidth() + " " + small_bmp.getHeight() );
	    	
	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	// A name containing ".jpg" or ".jpeg" anywhere is saved as JPEG at quality 100. Every
	    	// other name is saved as PNG.
	    	if(fname.contains(".jpg") || fname.contains(".jpeg")) {
	    		small_bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	    	} else {
	    		small_bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    	}
	    	byte[] img_content = stream.toByteArray();
	    	FileManager.writeToFile(fname, img_content);
	    	System.out.println("after compress size " + img_content.length / 1024.0 + "KB");
	    	small_bmp.recycle();
	}
	 
	 public static native void onEndMakeImage(String fname);
	 
	/**
	 * force picks a dialog with only an OK button. Otherwise the dialog also has a cancel button.
	 * _msg is used as the download url.
	 */
	public static void ShowDialog(boolean force, String _msg)
	{
		Message msg = new Message();
		if(force){
			msg.what = MSG_MessageBox_Forced; 
		}else
		{
			msg.what = MSG_MessageBox_Select;
		}
		msg.obj = new DialogData("游戏更新","主人,发现萌萌哒新版本，请移驾下载~",_msg);
		mHandler.sendMessage(msg);
	}
	private static native void onUserChooseUpdateOrNot(boolean update);
	private static native void onUserChooseInstallPatch();
	
	/**
	 * Dialogs are built with instance as their context. The choice is reported to native code on
	 * the GL thread, because native callbacks are expected there.
	 */
	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MessageBox_Forced:
			{
				DialogData data = (DialogData)msg.obj;
				final String str_url = data.url;
				// The dialog cannot be cancelled and offers only OK. OK reports true to native
				// code and opens str_url in a viewer.
				new AlertDialog.Builder(instance)
				.setTitle(data.title)
				.setMessage(data.message)
				.setCancelable(false)
				.setPositiveButton("确定",  new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						instance.runOnGLThread(new Runnable(){
							public void run() {
								
								onUserChooseUpdateOrNot(true);
							}
						});
						i.setData(Uri.parse(str_url));
						Cocos2dxActivity.getContext().startActivity(i);
					}
				}).show();				
			}break;
			case MSG_MessageBox_Select:
			{
				DialogData data = (DialogData)msg.obj;
				final String str_url = data.url;
				
				// OK reports true and opens the url. Cancel reports false and opens nothing.
				new AlertDialog.Builder(instance).setTitle(data.title)
						.setMessage(data.message).setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								instance.runOnGLThread(new Runnable(){
									public void run() {
										onUserChooseUpdateOrNot(true);
									}
								});
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(str_url));
								Cocos2dxActivity.getContext().startActivity(i);
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								instance.runOnGLThread(new Runnable(){
									public void run() {
										onUserChooseUpdateOrNot(false);
									}
								});
							}
						}).show();
			}
			break;
			case MSG_MessageBox_NewVersion:
			{
				DialogData data = (DialogData)msg.obj;
				// OK asks native code to install the patch. The other button finishes the activity
				// and ends the process at once.
				new AlertDialog.Builder(instance).setTitle(data.title)
						.setMessage(data.message).setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onUserChooseInstallPatch();
							}
						})
						.setNegativeButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								instance.finish();
								System.exit(0);
							}
						}).show();
			}
			break;
			}
			
		}
	};
	
	private static MediaRecorder mAudioRecord = null;
	public static native void setVolumnProgress(int progress);
	/**
	 * While a recorder exists, this reports its peak amplitude as 0..100 and reschedules itself
	 * every 100 ms until stopRecording removes it. For example, an amplitude of 16384 gives 16384
	 * × 100 / 32768 = 50.
	 */
	static Runnable r_audio_volumn = new Runnable() {
		@Override
		public void run() {
			// Once the recorder is cleared, the loop stops without rescheduling.
			if(mAudioRecord == null)
				return;
			try {
				int maxpower = mAudioRecord.getMaxAmplitude();
				maxpower = (int) ( maxpower * 100.0 / 32768.0 );
				if(maxpower > 100)
					maxpower = 100;
			    setVolumnProgress(maxpower);
			} catch(Exception e) {
				e.printStackTrace();
			}
		    mAudioHandler.postDelayed(this, 100);
		}
	};
	
	static Handler mAudioHandler = new Handler();
	/**
	 * This sets the fixed temporary recording path and creates the single MediaPlayer that
	 * playAudio reuses.
	 */
	void initAudioRecorder() {
		try {
			audio_fname = Cocos2dxHelper.getCocos2dxWritablePath() + "/" + "audio/audiorecorder.amr";
		} catch (Exception e) {
			e.printStackTrace();
		}
    	audioPlayer = new MediaPlayer();
	}
	
	
    public static native void onAudioFailed(String error_string);
    public static native void onAudioFinished(String fname);
    public static native void onPlayAudioFinished();
    /**
     * This holds the start time in milliseconds while recording, and after stopRecording the
     * recording's length.
     */
    public static long audio_time = 0;
    private static MediaPlayer audioPlayer;
    private static String audio_fname = null;
    private static String current_audio_fname = null;
    /**
     * Recording always goes to the temporary audio_fname. stopRecording copies it to file_name
     * afterwards.
     */
    public static void startRecording(String file_name) {
    	// A non-null current_audio_fname means a recording is already in progress, so a second
    	// start is ignored.
    	if(current_audio_fname != null)
    		return;
    	
    	try {
    		current_audio_fname = file_name;
    		{    		
    			// The old temporary file is deleted first, and its folder is created in case it is
    			// missing.
    			File f = new File(audio_fname);
    			if(f != null)
    			   f.delete();
    			f.getParentFile().mkdirs();
    			
    			if(mAudioRecord != null) {
    				onAudioFailed("录音失败,请稍等~");
    				return;
    			} else {
    				mAudioRecord = new MediaRecorder();
    			}
    				
    		    // The recorder is set up as mono AMR narrow-band at 8000 Hz. MediaRecorder needs
    		    // source, format, encoder and output to be set before prepare, and prepare before
    		    // start.
    		    mAudioRecord.setAudioSource(MediaRecorder.AudioSource.MIC);
    		    mAudioRecord.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
    		    mAudioRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    		    mAudioRecord.setAudioSamplingRate(8000);//HZ
    		    mAudioRecord.setOutputFile(audio_fname);//文件保存地址
    		    mAudioRecord.setAudioChannels(1);
    		    mAudioRecord.prepare();
    		    mAudioRecord.start();
    		    mAudioHandler.post(r_audio_volumn);
    		    
    			audio_time = System.currentTimeMillis();
    		}
    	    
    	} catch(Exception e) {
    		// On failure, the recorder is released and the in-progress mark is cleared, so a later
    		// startRecording can try again.
    		e.printStackTrace();
    		if(mAudioRecord != null) {
    			mAudioRecord.release();
    			mAudioRecord = null;
    		}
    		current_audio_fname = null;
    		onAudioFailed("录音失败,请稍等~");
    	}

    }
    
    /**
     * This copies the whole source file into the target through channels. Open, copy or close
     * errors are logged and reported to native code through onAudioFailed.
     */
    private static void copyAudioFile(final File source, final File target) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel in = null;
        FileChannel out = null;
        
        try {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(target);
            in = inStream.getChannel();
            out = outStream.getChannel();
            in.transferTo(0, in.size(), out);

        } catch (IOException e) {
            e.printStackTrace();
            onAudioFailed("打开文件错误");
        } finally {
            try {
                if (inStream != null) inStream.close();
                if (in != null) in.close();
                if (outStream != null) outStream.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                onAudioFailed("关闭文件错误");
            }
        }
    }
    
	/**
	 * This stops and releases the recorder, and then either rejects the clip as too short or
	 * copies it to the requested name and reports it. It does nothing if no recorder exists.
	 */
	public static void stopRecording() {
    	try {
	    if(mAudioRecord != null)
	    {
	    	mAudioHandler.removeCallbacks(r_audio_volumn);
	    	setVolumnProgress(0);
		    // stop() can throw a RuntimeException. It is caught so that release and the state
		    // reset below still run.
		    try {
			    mAudioRecord.stop();
			} catch (RuntimeException e) {
		    	e.printStackTrace();
			}
	    	mAudioRecord.release();
		    mAudioRecord = null;
		    // audio_time becomes the length of the clip. A clip of 500 ms or less, for example 400
		    // ms, gives 0.4 ≤ 0.5 and is reported as a failure instead of being kept.
		    audio_time = System.currentTimeMillis() - audio_time;
		    if(audio_time / 1000.0f <= 0.5) {
		    	current_audio_fname = null;
		    	onAudioFailed("音频过短");
		    	return;
		    }
		    
		    if(current_audio_fname != null) {
			    File file = new File(audio_fname);
			    File dirfile=new File(current_audio_fname);
			    copyAudioFile(file, dirfile);
			    onAudioFinished(current_audio_fname);
			    current_audio_fname = null;
		    }
	    }
    	} catch(Exception e) {
    		e.printStackTrace();
    		current_audio_fname = null;
    		onAudioFailed("停止录音错误");
    	}

	}
    
	/**
	 * This plays fileName when it exists and is non-empty, and otherwise streams fileUrl, through
	 * the one shared player. reset() first returns the player to its idle state so a new source
	 * can be set.
	 */
	public static void playAudio(String fileName, String fileUrl) {
		try {
			audioPlayer.reset();
		    File file = new File(fileName);
		    if(file.exists() && file.length() > 0) 
		    	audioPlayer.setDataSource(file.getPath());
		    else 
		    	audioPlayer.setDataSource(fileUrl);
		    audioPlayer.prepareAsync();
			audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			       @Override
			   public void onPrepared(MediaPlayer mp) {
		            audioPlayer.start();
			       }
			});
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The end of playback is reported only when the final position is above 0 and
					// at most 31,000 ms. Other completions send no callback.
					int cur = mp.getCurrentPosition();
					if(cur > 0 && cur <= 31000){
						mp.stop();
				        mp.reset();
				        onPlayAudioFinished();
					}
				}
			});
		} catch(Exception e) {
			// Any setup failure is still reported as finished, so native code does not wait for
			// playback that never started.
			e.printStackTrace();
			onPlayAudioFinished();
		}
	}
	
	public static void stopAudio() {
		if(audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.stop();
			audioPlayer.reset();
		}
	}
	
	/*调用sharesdk分享*/
	public void initShareSDKMgr(){
		ShareMgr.getInst().setContext(this);
		ShareMgr.getInst().setShareEndListener(this);
		
	}
	
	public boolean isShareAvaiable(String name)
	{
		Context context=getContext();
		
		Intent intent=new Intent();
		intent.setAction("android.intent.action.SEND");
		intent.setType("image/*");
		List<ResolveInfo> resolveInfos=context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
		List<ResolveInfo> activityInfos=new ArrayList<ResolveInfo>();
		for(ResolveInfo resolveInfo:resolveInfos)
		{
			ActivityInfo activityInfo=resolveInfo.activityInfo;
			if(activityInfo!=null){
				String activityName=activityInfo.name;
				String packageName=activityInfo.packageName;
				if(packageName!=null&&packageName.equals(name))
				{
					if(!TextUtils.isEmpty(activityName)){
						Log.v("ntsharesdk", "the activity name is " + activityName);
						activityInfos.add(resolveInfo);
					}
				}
			}
		}
		return (activityInfos.size()>0);
	}
	
	private static ShareArgs genShareArgs()
	{
		ShareArgs args = new ShareArgs();
		args.setValue("title", "蛋糕物语");
		return args;
	}
	
	public static void shareWeiXin(ShareArgs args)
	{
		ShareMgr.getInst().share(args,"Weixin");
	}
	
	public static void shareWeibo(ShareArgs args)
	{
		ShareMgr.getInst().share(args, "Weibo");
	}
	
	public static void shareYiXin(ShareArgs args)
	{
		ShareMgr.getInst().share(args, "Yixin");
	}
	
	/**
	 * This decodes filepath into a Bitmap. It returns null if the file cannot be read or decoded,
	 * and the null is still passed on to the share arguments.
	 */
	private static Bitmap getShareData(String filepath)
	{
		File file = new File(filepath);
		 Bitmap mp = null;
		try {
			FileInputStream fileStream = new FileInputStream(file);
			mp = BitmapFactory.decodeStream(fileStream);
			fileStream.close();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		if(mp == null){
			Log.v("ntsharesdk", "file is null");		
		}
		return mp;
	}
	
	/**
	 * sharetype 1 为图片，否则为链接
	 * */
	public static void ngShareHome(int platform,int sharetype,String sharefilepath,
			String thumbfilepath,String urlpath,String sharetxt)
	{
		// Every share starts from the fixed title. Empty text is left out.
		ShareArgs args = genShareArgs();
		if(sharetxt.length()>0){
			args.setValue("text", sharetxt);
		}
		if(sharetype==1){
			args.setValue("img_data", getShareData(sharefilepath));
			
			// A thumbnail is added only for image shares whose thumb path is longer than 5
			// characters, and never for the Weibo platform code.
			if(thumbfilepath.length()>5&&platform!=SHARE_PLAT_FORM_WEIBO){
				args.setValue("thumb_data", getShareData(thumbfilepath));
			}
		}else{
			
			args.setValue("url", urlpath);
		}
		
		// The two blog codes reuse their platform's share call, with to_blog set to "1".
		switch(platform){
			case SHARE_PLAT_FORM_WEIXIN:
				//对话
				shareWeiXin(args);
				break;
			case SHARE_PLAT_FORM_WEIXINBLOG:
				//朋友圈
				args.setValue("to_blog", "1");
				shareWeiXin(args);
				break;
			case SHARE_PLAT_FORM_WEIBO:
				//微博
				shareWeibo(args);
				break;
			case SHARE_PLAT_FORM_YIXIN:
				//易信
				shareYiXin(args);
				break;
			case SHARE_PLAT_FORM_YIXINBLOG:
				//易信朋友圈
				args.setValue("to_blog", "1");
				shareYiXin(args);
				break;
		}
		
	}
	
	public native static void setShareRepCode(int code);
	
	/**
	 * This maps a platform string to its package and reports true when the package manager cannot
	 * find it. An unknown platform maps to an empty package name, which is never found, so it
	 * gives true.
	 */
	private boolean isPkgNotInstalled(String pf)
	{
		PackageInfo packageInfo = null;
		String pkgName ="";
		
		if(pf == "Weixin")
			pkgName = "com.tencent.mm";
		else if(pf == "Yixin")
			pkgName = "im.yixin";
		else if(pf == "Weibo")
			pkgName = "com.sina.weibo";
		
		try {
			packageInfo = this.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}   
		  
		if(packageInfo == null)   
		{   
		   return true;   
		}   
		else
		{
		   return false;
		}
	}
		
	/**
	 * This gives the platform's display name for messages, or "" for an unknown platform.
	 */
	private String getPkgName(String pf)
	{
		if(pf == "Weixin")
			return "微信";
		else if(pf == "Yixin")
			return "易信";
		else if(pf =="Weibo")
			return "微博";
		else 
			return "";
	}
	/**
	 * Native code first gets the raw result code. Then the user sees a dialog when result is 2 and
	 * the app is not installed, and a toast in every other case.
	 */
	@Override
	public void onShareEnd(String pf,int result, ShareArgs args) {
		setShareRepCode(result);
		
		String errResult = "no";
		if(args != null && args.getFailMsg() != null)
			errResult = args.getFailMsg();
		/*
		 * 检测是否安装微信、易信、微博软件
		 */
		if(result == 2 && isPkgNotInstalled(pf))
		{
			errResult = "未安装"+getPkgName(pf) + "软件,无法进行分享";
			//弹框提示没有安装分享软件
			new AlertDialog.Builder(this.getContext()).
			    setTitle("分享提示").
			    setMessage(errResult).
			    setPositiveButton("确定", null).
			    show();
		}else {
			// errResult stays "no" when the share arguments carry no failure message.
			String tips = "平台:"+getPkgName(pf) +" 提示:" + errResult;
			
			Toast.makeText(CakeMania.this, tips, Toast.LENGTH_LONG).show();
			Log.d("ntsharesdk", tips);
		}
	}
	
	/**
	 * This queues the new-version dialog, with _msg as its message, on mHandler.
	 */
	public static void MessageBox(String _msg)
	{
		Log.d(Cocos2dxActivity.class.getSimpleName(),"MessageBox");
		Message msg = new Message();
		msg.what = MSG_MessageBox_NewVersion; 
		msg.obj = new DialogData("游戏更新",_msg);
		mHandler.sendMessage(msg);
	}
	
	/* 获取系统定位 */
	static LocationListener onLocationChange = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG_KEY, "request system location provider disabled: "+provider);
			
		}
		
		// The first fix is formatted as "lat,lng", stored in strLocation and passed to native
		// code. The listener then removes itself, so it delivers one fix per request.
		@Override
		public void onLocationChanged(Location location) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			strLocation = lat+","+lng;
			onLocationComplated(strLocation);
			Log.i(TAG_KEY, strLocation);
			if(mSysLocationMgr!=null)
				mSysLocationMgr.removeUpdates(onLocationChange);
		}
	};

	/**
	 * These are cached across calls. The provider is chosen once, and the same one is reused even
	 * if it is later disabled.
	 */
	public static LocationManager mSysLocationMgr = null;
	public static Criteria mSysCriteria = null;
	public static String mSysProvider = null;
	
	/**
	 * This is the fallback after the location client fails. It asks the chosen provider for
	 * updates at least 10,000 ms apart with no minimum distance. A null provider or a missing
	 * permission throws, and the exception is only logged.
	 */
	private void requestSysLocation()
	{
		try {
			LocationManager mlocManager = createSysLocationManager(); 
			mlocManager.requestLocationUpdates(mSysProvider, 10000, 0,onLocationChange);
		} catch(Exception e){
			Log.i(TAG_KEY, "request system location errored: "+e.toString());
		}
	}
	
	/**
	 * This creates the manager and a coarse, low-power criteria on the first call. getBestProvider
	 * is called with enabledOnly true, so it may return null when no provider is enabled.
	 */
	private LocationManager createSysLocationManager()
	{
		if ( mSysLocationMgr  == null) {
			mSysLocationMgr = (LocationManager)instance.getSystemService(Context.LOCATION_SERVICE); 
		}
		
		if(mSysCriteria==null){
			mSysCriteria = new Criteria();
			mSysCriteria.setAccuracy(Criteria.ACCURACY_COARSE);  
			mSysCriteria.setAltitudeRequired(false);    
			mSysCriteria.setCostAllowed(false); 
			mSysCriteria.setBearingRequired(false);   
			mSysCriteria.setSpeedRequired(false);    
			mSysCriteria.setPowerRequirement(Criteria.POWER_LOW);  
		}
		
		//从可用的位置提供器中，匹配以上标准的最佳提供器
		if ( mSysProvider== null) {
			mSysProvider = mSysLocationMgr.getBestProvider(mSysCriteria, true); 
		}

		return mSysLocationMgr;
	}
	
	
	/* 获取百度定位 */
	private static LocationClient mLocClient = null;
	/**
	 * This is set in initLocationManager and registered with mLocClient.
	 */
	public BDLocationListener myListener = null;


	/**
	 * Only the two accepted location type codes count as success. Any other result, or a null
	 * location, stops the client and falls back to the system provider.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			int locType = 0;
			if (location != null && ((locType = location.getLocType()) == 61 || locType == 161)) {
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				strLocation = lat+","+lng;
				onLocationComplated(strLocation);
				Log.i(TAG_KEY, strLocation);
				stopLocation();
			} else {
				//log locType and error message
				Log.i(TAG_KEY, "receive baidu location failed："+(location==null?"null":locType));
				
				stopLocation();
				//改用系统定位
				requestSysLocation();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * This is implemented in native code and receives the "lat,lng" string from either location
	 * source.
	 */
	private native static void onLocationComplated(String loc);
	/**
	 * This keeps the last location string from either source, or null before the first fix.
	 */
	public static String strLocation = null; 

	/**
	 * 开始定位
	 */
	public static void starLocation() {
		// mLocClient must already exist, so this must run after initLocationManager. Calling it
		// while the client runs does nothing.
		if (!mLocClient.isStarted())
			mLocClient.start();
	}
	
	/**
	 * This stops both location sources. It can be called repeatedly, and before init, without
	 * harm, because each source is checked first.
	 */
	public static void stopLocation() {
		if(mLocClient != null && mLocClient.isStarted())
			mLocClient.stop();
		
		if(mSysLocationMgr!=null)
			mSysLocationMgr.removeUpdates(onLocationChange);
	}
	
	/**
	 * This creates the location client with battery-saving mode, bd09ll coordinates, a 3000 ms
	 * scan span and no address, then starts it at once from onCreate.
	 */
	private void initLocationManager() {
		//百度地图
		myListener = new MyLocationListenner();
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式
		option.setProdName("com.netease.h3");
		option.setCoorType("bd09ll");
		option.setScanSpan(3000);
		option.setIsNeedAddress(false);
		mLocClient.setLocOption(option);
		starLocation();
		
	}
	
	/* gamemaster 接口 */
	static void openGMSite(String appCode, String token) {
		// The game-master calls only package their arguments into a Message. gmbridge_handler
		// makes the bridge call on its own thread.
		Message msg = new Message();
		msg.what = MSG_OPEN_GMSITE;
		Bundle bundle = new Bundle();
		bundle.putString("appCode", appCode);
		bundle.putString("token", token);
		msg.setData(bundle);
		gmbridge_handler.sendMessage(msg);
	}
	
	static void openDevGMSite(String appCode, String token) {
		Message msg = new Message();
		msg.what = MSG_OPEN_DEV_GMSITE;
		Bundle bundle = new Bundle();
		bundle.putString("appCode", appCode);
		bundle.putString("token", token);
		msg.setData(bundle);
		gmbridge_handler.sendMessage(msg);
	}
	
	static void launchBrowser(String url) {
		Message msg = new Message();
		msg.what = MSG_LAUNCH_BROWSER;
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		msg.setData(bundle);
		gmbridge_handler.sendMessage(msg);
	}
	/**
	 * Each message is unpacked and forwarded to UnisdkNtGmBridge with instance as the activity. An
	 * unknown what code is ignored.
	 */
	static Handler gmbridge_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String appCode = null;
			String token = null;
			String url = null;
			
			switch (msg.what) {
			
			case MSG_OPEN_GMSITE:
			{
				appCode = msg.getData().getString("appCode");
				token = msg.getData().getString("token");
				UnisdkNtGmBridge.getInst().ntOpenGMSite(instance, appCode, token);
			}
			break;
			case MSG_OPEN_DEV_GMSITE:
			{
				appCode = msg.getData().getString("appCode");
				token = msg.getData().getString("token");
					
				UnisdkNtGmBridge.getInst().ntOpenDevGMSite(instance, appCode, token);
			}
			break;
			case MSG_LAUNCH_BROWSER:
			{
				url = msg.getData().getString("url");
				UnisdkNtGmBridge.getInst().launchBrowser(instance, url);
			}
			break;
			}
		}
	};
	
}
