/*
 * Adds a next-step label and a branch in pay to the plain no-suggestion page: ids 80, 79 and
 * PayKeyCodes.primarySmsCode open SmsCfmFragment with the money, while each other id uses the
 * inherited pay.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.widget.Button;

import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;

/**
 * 短信类充值，部分类型先进入确认页
 */
public class SmsHitFragment extends NormalUnsupFragment {

    @Override
    protected void initViews() {
        super.initViews();
        // Runs after the base initViews, so the button it relabels comes from the inflated page.
        setupNextStepButton();
    }

    private void setupNextStepButton() {
        Button next = (Button) findViewByName("goto_pay");
        if (next != null) {
            next.setText(RString("m4399_rec_next_step"));
        }
    }

    @Override
    protected void pay() {
        // 类型 80、79 及 primarySmsCode 先进入短信确认页
        if (fragmentId != 80 && fragmentId != 79 && fragmentId != PayKeyCodes.primarySmsCode) {
            super.pay();
        } else {
            Bundle bundle = new Bundle();
            // Only the money goes in the arguments; the type reaches the confirm page as the id
            // passed to switchFragment.
            bundle.putString("money", payInfo.getMoney());
            BaseFragment confirm = new SmsCfmFragment();
            confirm.setArguments(bundle);
            listener.switchFragment(confirm, fragmentId);
        }
    }
}
