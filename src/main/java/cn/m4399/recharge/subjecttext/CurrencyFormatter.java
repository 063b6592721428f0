/*
 * Formats a selected amount as game currency: 10 with 10 units per step becomes 100 followed
 * directly by the currency name. Non-numeric input counts as 0.
 */
package cn.m4399.recharge.subjecttext;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.utils.common.StringUtils;

public class CurrencyFormatter implements FormatterFactory.Formatter {
	@Override
	public String format(String moneySelected) {
		int selected = StringUtils.str2Int(moneySelected, 0);
		PayCurrency currency = RechargeSettings.getSettings().getGameCurrency();
		selected *= currency.getAmount();

		return selected + currency.getName();
	}
}
