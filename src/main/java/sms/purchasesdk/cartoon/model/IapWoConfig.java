package sms.purchasesdk.cartoon.model;

import java.util.ArrayList;

/**
 * The UniPay (iap_wo) config. vacInfos stays null until a paycode is added.
 */
public class IapWoConfig {
    /**
     * All fields start null, and nothing here checks them.
     */
    public String appId, cpCode, cpId, cpName, cpPhone, appName, backUrl, channelId, channelName, key;
    public ArrayList<VacInfo> vacInfos;
}
