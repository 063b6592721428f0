/*
 * Converts a dp value to whole pixels using the application context's display density, rounding to
 * the nearest pixel.
 */
package cn.m4399.operate.utils;

import android.content.Context;

import cn.m4399.operate.OperateCenter;

/**
 * Description: 像素转换
 */
public class DisplayUtils {

	public static int dip2px(float dpValue) {
		Context context = OperateCenter.getInstance().getConfig().getAppContext();
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
		return (int) (dpValue * scale + 0.5f);
	}

}
