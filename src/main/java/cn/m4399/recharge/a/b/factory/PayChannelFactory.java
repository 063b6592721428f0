/*
 * Maps numeric pay channel ids to factories that build the matching pay flow for an activity. A
 * static table is filled once when the class loads. It ties each id to a factory, and create looks
 * up the id and asks that factory for a flow bound to the activity and the same id. Several ids
 * share one factory type, such as the card ids 72 to 75 and 222, or the SMS ids 79 and 80. Passing
 * the id through to the flow is what lets those flows tell their channels apart.
 */
package cn.m4399.recharge.a.b.factory;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.payment.AliPayImpl;
import cn.m4399.recharge.payment.BankPayImpl;
import cn.m4399.recharge.payment.CardPayImpl;
import cn.m4399.recharge.payment.OnlinePayImpl;
import cn.m4399.recharge.payment.YoubiExchangeImpl;
import cn.m4399.recharge.pay.flow.PayFlow;
import cn.m4399.recharge.a.b.sms.CmSmsPay;
import cn.m4399.recharge.a.b.sms.SmsPay;
import cn.m4399.recharge.paycore.PayKeyCodes;

public class PayChannelFactory {
    /**
     * SparseArray keyed by channel id. If a key is put twice, the value put last stays, so the
     * order of the puts below decides which factory wins any clash.
     */
    private static SparseArray<PayFlow.PayFlowFactory> channels = new SparseArray<PayFlow.PayFlowFactory>();

    static {
        channels.put(0, new YoubiExchangeImpl.YoubiExchangeFactory());
        channels.put(71, new AliPayImpl.AliPayFactory());
        channels.put(
                72,
                new CardPayImpl.CardPayFactory());
        channels.put(
                73,
                new CardPayImpl.CardPayFactory());
        channels.put(
                74,
                new CardPayImpl.CardPayFactory());
        channels.put(
                75,
                new CardPayImpl.CardPayFactory());
        channels.put(
                76,
                new OnlinePayImpl.OnlinePayFactory());
        channels.put(77, new AliPayImpl.AliPayFactory());
        channels.put(
                79,
                new SmsPay.SmsPayFactory());
        channels.put(
                80,
                new SmsPay.SmsPayFactory());
        channels.put(
                84,
                new CmSmsPay.CmSmsPayFactory());
        // This key comes from PayKeyCodes rather than a literal, so its number is set outside this
        // table. It is put after 79, 80 and 84 and before 222 and 710.
        channels.put(
                PayKeyCodes.primarySmsCode,
                new SmsPay.SmsPayFactory());
        channels.put(
                222,
                new CardPayImpl.CardPayFactory());
        channels.put(
                710,
                new BankPayImpl.BankPayFactory());
    }

    /**
     * Create one specific pay flow by its channel id.
     *
     * @param channelId Pay channel id.
     * @return Pay flow.
     */
    public static PayFlow create(FragmentActivity activity, int channelId) {
        // The primary SMS code always gets a fresh SmsPayFactory, whatever the table holds. Any
        // other id must be in the table, because SparseArray.get returns null for an absent key.
        PayFlow.PayFlowFactory factory = channelId == PayKeyCodes.primarySmsCode ? new SmsPay.SmsPayFactory() : channels.get(channelId);
        // Each call builds a new flow object, so flows are never shared between calls.
        return factory.create(activity, channelId);
    }
}
