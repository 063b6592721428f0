/*
 * Chooses the page class for a payment channel id. creators maps ids to creator strategies, and
 * several ids share one class. createFragment looks the channel up, checks whether the order's
 * money is allowed on it and whether excess pay is supported, and lets the creator pick the page
 * from those two flags. Any failure returns null.
 */
package cn.m4399.recharge.ui.fragment.creator;

import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayErrors;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class FragmentFactory {
    /**
     * Keyed by channel id; ids 73 to 75 share MultiCard, 76 and 77 share Group, and 79, 80 and 84
     * share Sms.
     */
    public static SparseArray<FragmentCreator> creators = new SparseArray<FragmentCreator>();

    static {
        creators.put(0, new DefaultFragmentCreator());
        creators.put(77, new GroupFragmentCreator());
        creators.put(72, new SingleCardFragmentCreator());
        creators.put(73, new MultiCardFragmentCreator());
        creators.put(74, new MultiCardFragmentCreator());
        creators.put(75, new MultiCardFragmentCreator());
        creators.put(76, new GroupFragmentCreator());
        creators.put(80, new SmsFragmentCreator());
        creators.put(79, new SmsFragmentCreator());
        creators.put(84, new SmsFragmentCreator());
        creators.put(PayKeyCodes.primarySmsCode, new SmsFragmentCreator());
        creators.put(222, new SingleCardFragmentCreator());
        creators.put(710, new ExtendedFragmentCreator());
    }

    /**
     * 根据不同的请求类型Id创建对应的充值页面Fragment，
     * 通道不存在或创建失败时返回null
     *
     * @param fragmentId 请求打开的页面
     * @return 实例化的Fragment
     */
    public static TypeFragment createFragment(int fragmentId, Context context) {
        TypeFragment fragment = null;
        PayTypeItem channel = PayTypeVector.getById(fragmentId);
        if (channel != null) {
            // canPay is whether the channel accepts the order's current money; together with
            // hasMorePaySupport it picks the page variant.
            boolean hasMorePaySupport = RechargeSettings.getSettings().isSupportExcess();
            int primarySmsCode = PayKeyCodes.primarySmsCode;
            FtnnLog.v("PayFragCreator", fragmentId + ", unregister type: " + primarySmsCode);
            String money = Order.getInstance().getMoney();
            // The primary sms id is set after class init, so it is matched here rather than by its key.
            FragmentCreator creator = fragmentId == primarySmsCode ? new SmsFragmentCreator() : FragmentFactory.creators.get(fragmentId);
            try {
                if (creator != null) {
                    fragment = creator.create(hasMorePaySupport, channel.isMoneyAllowed(money));
                } else {
                    // When a known channel has no creator, a toast is shown and null is returned.
                    Toast.makeText(context, FtnnRes.RString("m4399_rec_pay_channel_unavailable"), Toast.LENGTH_LONG)
                            .show();
                }
            } catch (PayErrors.PayException e) {
                // When no variant fits the two flags, the trace is printed and null is returned.
                e.printStackTrace();
            }
        }
        return fragment;
    }
}
