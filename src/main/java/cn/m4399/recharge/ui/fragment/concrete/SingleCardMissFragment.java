/*
 * Single-card page built on SmsMissFragment with its own layout; pay stores the typed serial and
 * password in payInfo's first and second extra fields before the inherited pay runs.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * 单卡充值，卡信息未全，复用短信页面
 */
public class SingleCardMissFragment extends SmsMissFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view from the parent onCreateView is replaced by this layout before initViews looks
        // fields up.
        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_single_card_miss"), container, false);
        initViews();

        return rootView;
    }

    @Override
    protected void pay() {
        // 卡号
        EditText serial = (EditText) findViewByName("serial");
        if (serial != null) {
            payInfo.setExtra1(serial.getText().toString());
        }
        // 密码
        EditText passwd = (EditText) findViewByName("passwd");
        if (passwd != null) {
            payInfo.setExtra2(passwd.getText().toString());
        }
        // Called only after both extras are set, so the inherited pay sees the entered card data.
        super.pay();
    }
}
