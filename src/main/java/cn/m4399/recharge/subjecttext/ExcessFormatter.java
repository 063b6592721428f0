/*
 * Appends to the order subject the extra currency bought above the order's amount. With an order
 * of 10, a selection of 15 and 10 currency per unit, it returns the subject plus "+50" and the
 * currency name. A selection at or below the order amount returns the subject unchanged.
 */
package cn.m4399.recharge.subjecttext;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.utils.common.StringUtils;

public class ExcessFormatter implements FormatterFactory.Formatter {
	@Override
	public String format(String moneySelected) {
		int selected = StringUtils.str2Int(moneySelected, 0);
		int limited = StringUtils.str2Int(Order.getInstance().getMoney(), 0);
		PayCurrency currency = RechargeSettings.getSettings().getGameCurrency();
		String subject = Order.getInstance().getSubject();

		// computes extra amount.
		int sizeOfCurrency = 0;
		if (limited < selected) {
			sizeOfCurrency = (selected - limited) * currency.getAmount();
			subject += "+" + sizeOfCurrency + currency.getName();
		}
		return subject;
	}
}
