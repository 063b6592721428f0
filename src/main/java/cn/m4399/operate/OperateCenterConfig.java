/*
 * Holds the SDK settings, fixed once built: a Builder starts from defaults, lets the caller
 * override fields through chained setters, and build() copies every builder field into a new
 * config. Creating the Builder also passes the given Context to ControlHub as an Activity and
 * keeps only its application context. The getters only read the stored values, except
 * getPopLogoStyle, which turns the enum into an index from 0 to 3.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.control.core.ControlHub;
import cn.m4399.recharge.utils.common.FtnnLog;

public class OperateCenterConfig {

	private boolean debugEnabled; // 是否开启SDK输出日志调试模式，默认为false
	public final static int SCREEN_ORIENTATION_LANDSCAPE = 0; // 横屏
	public final static int SCREEN_ORIENTATION_PORTRAIT = 1; // 竖屏
	private Context appContext; // 应用级Context
	private int orientation;  //游戏界面方向
	private boolean supportExcess; //是否支持获取超时支付
	private String gameKey;		//游戏唯一id
	private PopLogoStyle popLogoStyle;
	private PopWinPosition popWinPosition;

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public Context getAppContext() {
		return appContext;
	}

	public OperateCenterConfig(Builder builder) {
		this.appContext = builder.context;
		this.debugEnabled = builder.debugEnabled;
		this.orientation = builder.orientation;
		this.supportExcess = builder.supportExcess;
		this.gameKey = builder.gameKey;
		this.popLogoStyle = builder.popLogoStyle;
		this.popWinPosition = builder.popWinPosition;
	}

	public int getOrientation() {
		return orientation;
	}

	public boolean isSupporExcess() {
		return supportExcess;
	}

	public PopWinPosition getPopWinPosition() {
		return  popWinPosition;
	}


	/**
	 * Maps the enum in declaration order to 0 to 3, so POPLOGOSTYLE_THREE gives 2; the default
	 * branch leaves 0, and a null style set through setPopLogoStyle(null) makes the switch throw
	 * NullPointerException.
	 */
	public int getPopLogoStyle() {

		int styleIndex = 0;
		FtnnLog.d("OperateCenterConfig","getPopLogoStyle " + popLogoStyle);
		switch (popLogoStyle) {
			case POPLOGOSTYLE_ONE:
				styleIndex = 0;
				break;
			case POPLOGOSTYLE_TWO:
				styleIndex = 1;
				break;
			case POPLOGOSTYLE_THREE:
				styleIndex = 2;
				break;
			case POPLOGOSTYLE_FOUR:
				styleIndex = 3;
				break;
			default:
				break;
		}
		return styleIndex;
	}

	public String getGameKey() {
		return gameKey;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Only debug, orientation, supportExcess and the game key are printed; the context, logo
		// style and window position are left out.
		builder.append("OperateCenterConfig: {").append("debug: ").append(debugEnabled).append(", orientation: ")
				.append(orientation).append(", supportExcess: ")
				.append(supportExcess).append(", game key: ").append(gameKey).append("}");
		return builder.toString();
	}

	public static class Builder {
		boolean debugEnabled;
		Context context;
		int orientation;
		boolean supportExcess;
		String gameKey;
		PopLogoStyle popLogoStyle;
		PopWinPosition popWinPosition;


		public Builder  setDebugEnabled(boolean debugEnabled) {
			this.debugEnabled = debugEnabled;
			return this;
		}

		public Builder setOrientation(int orientation) {
			// Only four values are accepted: the two class constants 0 and 1 and the two
			// ActivityInfo sensor constants; any other value, for example 5, is ignored and the
			// earlier value stays, which is landscape by default.
			if (orientation == OperateCenterConfig.SCREEN_ORIENTATION_LANDSCAPE
					|| orientation == OperateCenterConfig.SCREEN_ORIENTATION_PORTRAIT
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
				this.orientation = orientation;
				return this;
			}else {
				return this;
			}
		}

		public Builder setSupportExcess(boolean supportExcess) {
			this.supportExcess = supportExcess;
			return this;
		}
		public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
			this.popLogoStyle = popLogoStyle;
			return this;
		}

		public Builder setGameKey(String gameKey){
			this.gameKey = gameKey;
			return this;
		}

		public Builder setPopWinPosition(PopWinPosition popWinPosition) {
			this.popWinPosition = popWinPosition;
			return this;
		}

		/**
		 * Defaults are applied first so every field holds a value even if no setter is called; the
		 * cast means the context passed in must be an Activity, or a ClassCastException is thrown.
		 */
		public Builder(Context context) {
			applyDefaults();
			ControlHub.getInstance().attachActivity((Activity) context);
			this.context = context.getApplicationContext();
		}

		public OperateCenterConfig build() {
			return new OperateCenterConfig(this);
		}

		private void applyDefaults() {
			debugEnabled = false; // 默认不开启调试模式，在Release版中，请勿将其更改为true
			orientation = OperateCenterConfig.SCREEN_ORIENTATION_LANDSCAPE;
			supportExcess = false;
			// Used whenever setGameKey is not called.
			gameKey = "40027";
			popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
			popWinPosition = PopWinPosition.POS_LEFT;
		}
	}

	public static enum PopWinPosition
	{
		POS_LEFT,
		POS_BOTTOM,
		POS_RIGHT,
		POS_TOP

	};

	public static  enum PopLogoStyle
	{
		POPLOGOSTYLE_ONE,
		POPLOGOSTYLE_TWO,
		POPLOGOSTYLE_THREE,
		POPLOGOSTYLE_FOUR
	};
}
