/*
 * Picks the formatter for the subject text. With a non-empty order subject it uses ExcessFormatter
 * when excess payment is supported and SubjectOnlyFormatter otherwise; with no subject it uses
 * CurrencyFormatter.
 */
package cn.m4399.recharge.subjecttext;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.utils.common.StringUtils;

public class FormatterFactory {
	public static interface Formatter {
		String format(String money);
	}

	public static Formatter create() {
		return isSubjectPresent() ? RechargeSettings.getSettings()
				.isSupportExcess() ? new ExcessFormatter()
				: new SubjectOnlyFormatter() : new CurrencyFormatter();
	}

	private static boolean isSubjectPresent() {
		return !StringUtils.isEmpty(Order.getInstance().getSubject());
	}
}
