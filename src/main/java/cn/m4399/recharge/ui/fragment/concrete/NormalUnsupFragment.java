/*
 * Plain pay-type page without suggested amounts: it swaps in its own layout after the base view is
 * created and runs the base initViews, leaving data loading and paying to TypeFragment.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/** 普通充值，无推荐金额列表 */
public class NormalUnsupFragment extends TypeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_unsup_other"), container, false);
        initViews();

        return rootView;
    }
}
