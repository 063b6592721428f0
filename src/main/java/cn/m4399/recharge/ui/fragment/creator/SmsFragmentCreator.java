/*
 * Picks the SMS page in the same order as the single-card creator, throwing PayException when
 * neither flag is set. FragmentFactory also builds this creator directly for the primary SMS id,
 * whichever id that is.
 */
package cn.m4399.recharge.ui.fragment.creator;

import cn.m4399.recharge.model.PayErrors;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;

public class SmsFragmentCreator implements FragmentCreator {

    @Override
    public TypeFragment create(boolean hasMorePaySupport, boolean canPay) throws PayErrors.PayException {
        if (canPay) return new SmsHitFragment();            // 当前充值通道可以充值，即可以使用当前类型充值
        if (hasMorePaySupport) return new SmsMissFragment();     // 目标充值通道可以充值，即可以使用其他类型充值
        throw new PayErrors.PayException("Impossible to create such fragment: [ SMS, " + hasMorePaySupport + ", " + canPay + "]");
    }
}
