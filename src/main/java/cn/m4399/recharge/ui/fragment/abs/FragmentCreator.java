/*
 * Strategy that picks a payment page from two flags or throws.
 */
package cn.m4399.recharge.ui.fragment.abs;

import cn.m4399.recharge.model.PayErrors;

public interface FragmentCreator {

    TypeFragment create(boolean hasMorePaySupport, boolean canPay) throws PayErrors.PayException;

}
