/*
 * Persists a launch count, a payment count and the last payment type as string properties. It also
 * keeps an in-memory first-run flag that is never written to the store. init must run before any
 * stored value is read or written.
 */
package cn.m4399.recharge.paycore;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Stored launch count, payment times and last payment type.
 */
public class HistoryStore {
	private static PropertyUtils store;
	private static boolean firstRun = false;

	public static void init(Context context) {
		store = new PropertyUtils(context, "rec_config", "history");
	}

	public static void setFirstRun(boolean yes) {
		firstRun = yes;
	}

	public static boolean isFirstRun() {
		return firstRun;
	}

	/**
	 * True when nothing is stored yet or the count is exactly 1, that is, before or right after
	 * the first incrementLaunchCount. A non-numeric count parses to 0 and gives false.
	 */
	public static boolean isFirstLaunch() {
		String count = getProperty("launch", null);
		return (count == null || 1 == StringUtils.str2Int(count, 0));
	}

	public static void incrementLaunchCount() {
		int count = StringUtils.str2Int(getProperty("launch", "0"), 0);
		setProperty("launch", String.valueOf(++count));
	}

	public static void incrementTimes() {
		setProperty("times", String.valueOf(getTimes() + 1));
	}

	public static int getTimes() {
		String count = getProperty("times", null);
		return count != null ? StringUtils.str2Int(count, 0) : 0;
	}

	public static void setType(int type) {
		setProperty("type", String.valueOf(type));
	}

	public static int getType() {
		String type = getProperty("type", null);

		// Falls back to 68 both when no type is stored and when the stored text is not a number.
		return type != null ? StringUtils.str2Int(type, 68) : 68;
	}

	private static String getProperty(String key, String defVal) {
		return store.getProperty(key, defVal);
	}

	private static void setProperty(String key, String value) {
		store.setProperty(key, value);
	}
}
