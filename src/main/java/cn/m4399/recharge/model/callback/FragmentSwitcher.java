package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * Lets a pay flow open its pages in the host activity.
 */
public interface FragmentSwitcher {
    void openFragment(BaseFragment fragment, int id);

    void openFragmentWhenReady(BaseFragment fragment, int id);
}
