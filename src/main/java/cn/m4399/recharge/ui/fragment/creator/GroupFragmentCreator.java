/*
 * Chooses a page for the Alipay and online-bank channels from two flags. The overpayment flag
 * takes priority over canPay. When neither is set, create throws PayException, which the caller
 * must catch.
 */
package cn.m4399.recharge.ui.fragment.creator;

import cn.m4399.recharge.model.PayErrors;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalUnsupFragment;

/**
 * Pages of Alipay and online bank (77, 76): the input page with overpayment support, else the fixed-amount page.
 */
public class GroupFragmentCreator implements FragmentCreator {

    @Override
    public TypeFragment create(boolean hasMorePaySupport, boolean canPay) throws PayErrors.PayException {
        if (hasMorePaySupport) return new NormalSupFragment();
        if (canPay) return new NormalUnsupFragment();
        // The message carries "Group" and both flag values to identify this creator.
        throw new PayErrors.PayException("Impossible to create such fragment: [ Group, " + hasMorePaySupport + ", " + canPay + "]");
    }
}
