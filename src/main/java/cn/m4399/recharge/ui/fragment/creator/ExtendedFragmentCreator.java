/*
 * Maps two flags to a page for the bank-card channel. The overpayment flag is checked before
 * canPay. When both flags are false, create throws PayException instead of returning null.
 */
package cn.m4399.recharge.ui.fragment.creator;

import cn.m4399.recharge.model.PayErrors;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.WySupFragment;
import cn.m4399.recharge.ui.fragment.concrete.WyUnsupFragment;

/**
 * Pages of bank card (710): the input page with overpayment support, else the fixed-amount page.
 */
public class ExtendedFragmentCreator implements FragmentCreator {

    @Override
    public TypeFragment create(boolean hasMorePaySupport, boolean canPay) throws PayErrors.PayException {
        if (hasMorePaySupport) return new WySupFragment();
        if (canPay) return new WyUnsupFragment();
        // The message carries "Extended" and both flag values to identify this creator.
        throw new PayErrors.PayException("Impossible to create such fragment: [ Extended, " + hasMorePaySupport + ", " + canPay + "]");
    }
}
