/*
 * Returns the order subject unchanged, whatever amount is selected.
 */
package cn.m4399.recharge.subjecttext;

import cn.m4399.recharge.model.Order;

public class SubjectOnlyFormatter implements FormatterFactory.Formatter {
	@Override
	public String format(String money) {
		return Order.getInstance().getSubject();
	}
}
