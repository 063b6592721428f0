/*
 * Picks the multi-card page. Excess support is checked first and gives the Miss page; otherwise an
 * allowed amount gives the Unsup page. Example: (true, true) gives Miss. With neither flag set it
 * throws PayException.
 */
package cn.m4399.recharge.ui.fragment.creator;

import cn.m4399.recharge.model.PayErrors;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardUnsupFragment;

public class MultiCardFragmentCreator implements FragmentCreator {

    @Override
    public TypeFragment create(boolean hasMorePaySupport, boolean canPay) throws PayErrors.PayException {
        if (hasMorePaySupport) return new MultiCardMissFragment();
        if (canPay) return new MultiCardUnsupFragment();
        throw new PayErrors.PayException("Impossible to create such fragment: [ MulitCard, " + hasMorePaySupport + ", " + canPay + "]");
    }
}
