/*
 * Reuses the NormalUnsupFragment page, relabels its goto_pay button with the next-step text, and
 * on pay opens WyCfmFragment with payInfo's money as the "money" argument instead of paying here.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.widget.Button;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WyCfmFragment;

public class WyUnsupFragment extends NormalUnsupFragment {
    @Override
    protected void pay() {
        Bundle args = new Bundle();
        args.putString("money", payInfo.getMoney());

        BaseFragment next = new WyCfmFragment();
        next.setArguments(args);

        listener.switchFragment(next, fragmentId);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Runs after super.initViews, so the next-step label is applied last.
        setupPayButton();
    }

    private void setupPayButton() {
        Button pay = (Button) findViewByName("goto_pay");
        if (pay != null) {
            pay.setText(RString("m4399_rec_next_step"));
        }
    }
}
