/*
 * Single-card page where the user types a card serial and password; pay copies them into payInfo's
 * first and second extra fields, then runs the base pay flow.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/** 单卡充值，填写卡号和密码 */
public class SingleCardHitFragment extends TypeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_unsup_single_card"), container, false);
        initViews();

        return rootView;
    }

    @Override
    protected void pay() {
        // 卡号
        EditText serial = (EditText) findViewByName("serial");
        if (serial != null) {
            // A field missing from the layout leaves its extra unchanged.
            payInfo.setExtra1(serial.getText().toString());
        }
        // 密码
        EditText passwd = (EditText) findViewByName("passwd");
        if (passwd != null) {
            payInfo.setExtra2(passwd.getText().toString());
        }
        // Runs last so the base pay sees both entered values.
        super.pay();
    }
}
