/*
 * Picks the single-card page: an allowed amount gives the Hit page, otherwise excess support gives
 * the Miss page, otherwise it throws. Example: (true, true) gives Hit, unlike the multi-card
 * creator.
 */
package cn.m4399.recharge.ui.fragment.creator;

import cn.m4399.recharge.model.PayErrors;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;

public class SingleCardFragmentCreator implements FragmentCreator {
    @Override
    public TypeFragment create(boolean hasMorePaySupport, boolean canPay) throws PayErrors.PayException {
        if (canPay) return new SingleCardHitFragment();
        if (hasMorePaySupport) return new SingleCardMissFragment();
        throw new PayErrors.PayException("Impossible to create such fragment: [ SMS, " + hasMorePaySupport + ", " + canPay + "]");
    }
}
