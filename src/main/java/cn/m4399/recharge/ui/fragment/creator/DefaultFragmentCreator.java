/*
 * Maps two flags to a page for the balance-exchange channel. Overpayment support is tested first,
 * so it wins whatever canPay is. When both flags are false, create throws PayException, so callers
 * must handle that case.
 */
package cn.m4399.recharge.ui.fragment.creator;

import cn.m4399.recharge.model.PayErrors;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.YbSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.YbUnsupFragment;

/**
 * Pages of balance exchange (0): the input page with overpayment support, else the fixed-amount page.
 */
public class DefaultFragmentCreator implements FragmentCreator {

    @Override
    public TypeFragment create(boolean hasMorePaySupport, boolean canPay) throws PayErrors.PayException {
        if (hasMorePaySupport) return new YbSupFragment();
        if (canPay) return new YbUnsupFragment();
        // The message names the creator and both flags, which tells the three creators' failures
        // apart.
        throw new PayErrors.PayException("Impossible to create such fragment: [ Default, " + hasMorePaySupport + ", " + canPay + "]");
    }
}
