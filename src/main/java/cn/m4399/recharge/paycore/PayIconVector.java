/*
 * Builds the payment icons from the server's pay config and narrows them to those usable for a
 * chosen price. stuffFromJson fills a map keyed by rank and merges entries of equal rank.
 * updateAvailability then marks each icon enabled or not, and filterEnabled copies the enabled
 * ones into a second, densely indexed map. Both maps are static, so every instance shares them,
 * and the constructor clears the full map.
 */
package cn.m4399.recharge.paycore;

import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class PayIconVector {
	private static SparseArray<PayIco> payIcons = null;
	private static SparseArray<PayIco> enabledIcons = null;

	public PayIconVector() {
		payIcons = new SparseArray<PayIco>();
	}

	public boolean stuffFromJson(JSONObject json) {
		// Pre-check.
		if (payIcons == null) {
			payIcons = new SparseArray<PayIco>();
		}

		boolean res = true;
		try {
			Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// A key that is not an integer, or a value that is not an object, throws here or
				// on the next lines and ends the loop. Icons added before it are kept, and the
				// method returns false.
				int sdkCode = Integer.parseInt(key);

				JSONObject entry = json.optJSONObject(key);

				int rankId = entry.optInt("sdk_rank");
				int type = entry.optInt("sdk_pay_type");

				// Skip SMS payments other than the primary one.
				if (type == 3
						&& sdkCode != RechargeSettings.getSettings()
								.getPrimarySms()) {
					continue;
				}

				if (sdkCode == 82) {
					continue;
				}

				// Payments sharing one rank are merged into one icon.
				if (payIcons.get(rankId, null) != null) {
					String msg = entry.isNull("shutdown") ? String.format(
							FtnnRes.RStringStr("m4399_rec_mt_title"),
							entry.optString("name")) : entry
							.optString("shutdown");

					payIcons.get(rankId).merge(sdkCode,
							entry.optString("sdk_allow_money"), msg);
				} else {
					payIcons.put(rankId, new PayIco(sdkCode, entry));
				}
			}
		} catch (Exception e) {
			res = false;
			FtnnLog.e("PayIcoVector",
					"Stuff PayIcoVector error: " + e.getMessage());
		}

		filterEnabled();
		logIcons();
		return res;
	}

	private static void filterEnabled() {
		SparseArray<PayIco> icons = new SparseArray<PayIco>();
		int i = 0;
		// SparseArray iterates in ascending key order, so enabled icons are renumbered 0, 1, 2 in
		// rank order. For example, ranks 3, 7 and 9 with 7 disabled give keys 0 and 1.
		for (int j = 0; j < payIcons.size(); j++) {
			PayIco icon = payIcons.valueAt(j);
			if (icon != null && icon.enabled) {
				icons.put(i++, icon);
			}
		}

		enabledIcons = icons;
	}

	public static SparseArray<PayIco> updateAvailability(String selectedPrice) {
		if (payIcons != null) {
			boolean supportExcess = RechargeSettings.getSettings()
					.isSupportExcess();
			for (int j = 0; j < payIcons.size(); j++) {
				PayIco icon = payIcons.valueAt(j);
				if (icon != null) {
					if (StringUtils.match(selectedPrice, icon.allowMoney)) {
						icon.setEnabled(true);
					} else if (supportExcess) {
						icon.setEnabled(isWithinLimit(selectedPrice,
								icon.allowMoney));
					} else {
						icon.setEnabled(false);
					}
				}
			}

			// move disabled out of list.
			filterEnabled();
			return enabledIcons;
		}
		return null;
	}

	private static boolean isWithinLimit(String money, String limits) {
		if (limits != null) {
			// allowed money has the form such as: 1,2,5-10, kind of separators
			// are ',' and '-'.
			String[] denominations = limits.split(",|-");
			// to max
			int max = -1;
			// With limits "1,2,5-10" the parts are 1, 2, 5 and 10, so max is 10: a price of 8
			// passes and 12 fails. Parts that are not numbers count as 0.
			for (int i = denominations.length; i > 0; --i) {
				int value = StringUtils.str2Int(denominations[i - 1], 0);
				if (max <= value) {
					max = value;
				}
			}

			return Integer.parseInt(money) <= max;
		}
		return false;
	}

	/**
	 * Dump the infos of payment ICOs.
	 */
	public void logIcons() {
		for (int j = 0; j < payIcons.size(); j++) {
			FtnnLog.v("PayIcoVector", j + ": " + payIcons.valueAt(j));
		}
	}

}
