/*
 * Bank variant of the online web pay flow. It keeps OnlinePayImpl's result handling and only adds
 * the chosen bank, taken from the order's third extra field, as the pay_bank request parameter.
 */
package cn.m4399.recharge.payment;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.pay.flow.PayFlow;
import com.loopj.android.http.RequestParams;

public class BankPayImpl extends OnlinePayImpl {

    public static class BankPayFactory implements PayFlowFactory {
        @Override
        public PayFlow create(FragmentActivity activity, int channelId) {
            return new BankPayImpl(activity, channelId);
        }
    }

    public BankPayImpl(FragmentActivity activity,
                       int channelId) {
        super(activity, channelId);
    }

    @Override
    protected RequestParams buildParams(String imeiInfo, Order orderInfo) {
        RequestParams params = super.buildParams(imeiInfo, orderInfo);
        params.put("pay_bank", orderInfo.getExtra3());
        return params;
    }
}
