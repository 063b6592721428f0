// Stand-in for the UniPay (China Unicom carrier billing) SDK's payment bean; the vendor library is not available.
package com.unipay.beans;

public class PayValueBean {
    public final String vacCode, props, money, orderId;

    public PayValueBean(String vacCode, String props, String money, String orderId) {
        this.vacCode = vacCode;
        this.props = props;
        this.money = money;
        this.orderId = orderId;
    }
}
