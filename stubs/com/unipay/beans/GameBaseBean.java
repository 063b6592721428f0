// Stand-in for the UniPay (China Unicom carrier billing) SDK's game bean; the vendor library is not available.
package com.unipay.beans;

public class GameBaseBean {
    public final String appId, cpCode, cpId, cpName, cpPhone, appName, uid, channelId;

    public GameBaseBean(String appId, String cpCode, String cpId, String cpName, String cpPhone,
                        String appName, String uid, String channelId) {
        this.appId = appId;
        this.cpCode = cpCode;
        this.cpId = cpId;
        this.cpName = cpName;
        this.cpPhone = cpPhone;
        this.appName = appName;
        this.uid = uid;
        this.channelId = channelId;
    }
}
