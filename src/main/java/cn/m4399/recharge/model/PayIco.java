/*
 * Builds one payment icon entry from a pay type id and its online JSON, and lets further pay types
 * fold into the same icon. merge extends the id set and joins the allowed-money and shutdown
 * texts. isShutDown asks PayTypeVector for each member id's PayTypeItem. Whether an icon is
 * enabled or primary depends on the SMS codes in PayKeyCodes and the primary SMS setting in
 * RechargeSettings.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class PayIco {

    public String name;
    public int rank;
    public Set<Integer> payTypeIds;
    public boolean isPrimary;
    public boolean enabled;

    public String handMoney;
    public String allowMoney;

    public String icoUrl;
    public String icoName;

    public String startTime;
    public String endTime;
    public String shutdownNotice;

    public PayIco(int id, JSONObject json) {
        name = json.optString("sdk_name");
        rank = json.optInt("sdk_rank");

        // Starts with only the constructing id; merge adds more, and isShutDown checks every id in
        // the set.
        payTypeIds = new HashSet<Integer>();
        payTypeIds.add(id);

        enabled = true;
        // An SMS pay type starts disabled when no primary SMS is configured, that is when
        // getPrimarySms returns -1.
        if (PayKeyCodes.smsCodes.contains(id)
                && RechargeSettings.getSettings().getPrimarySms() == -1) {
            enabled = false;
        }

        icoUrl = json.optString("ico_url");
        // Keeps the text after the last slash, so "a/b/pay.png" gives "pay.png"; with no slash,
        // lastIndexOf gives -1 and the whole URL is kept.
        icoName = icoUrl.substring(icoUrl.lastIndexOf('/') + 1);

        handMoney = json.optString("sdk_hand_money");
        allowMoney = json.optString("sdk_allow_money");

        // With no shutdown text, the notice is formatted from the m4399_rec_mt_title string
        // resource with the JSON "name" value.
        if (json.isNull("shutdown")) {
            shutdownNotice = String.format(FtnnRes.RStringStr("m4399_rec_mt_title"), json.optString("name"));
        } else {
            shutdownNotice = json.optString("shutdown");
        }

        startTime = json.optString("starttime");
        endTime = json.optString("endtime");

        // Primary covers any SMS code and also primarySmsCode itself.
        isPrimary = PayKeyCodes.smsCodes.contains(id) || PayKeyCodes.primarySmsCode == id;
    }

    /**
     * True only if every known member pay type is shut down; ids missing from the table are
     * ignored, so an empty match stays true.
     */
    public boolean isShutDown() {
        boolean shutDown = true;
        Iterator<Integer> ids = payTypeIds.iterator();
        PayTypeItem item;
        Integer id;
        while (ids.hasNext()) {
            id = ids.next();
            item = PayTypeVector.getById(id);
            if (null != item) {
                shutDown = shutDown && item.isShutDown();
            }
        }
        return shutDown;
    }

    public void merge(int payTypeId, String allow, String shutdown) {
        // Joins with a comma and a newline, so allowMoney "10,20" merged with "50" becomes
        // "10,20,50". The id set ignores a repeated id, but the texts are still appended.
        allowMoney = allowMoney + "," + allow;
        shutdownNotice = shutdownNotice + "\n" + shutdown;
        payTypeIds.add(payTypeId);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString () {
        return "PayIco: [" + name + ", " + rank + ", " + payTypeIds.toString()
                + ", " + enabled + ", " + handMoney + ", " + allowMoney + ", " + icoName
                + ", " + icoUrl + ", " + startTime + ", " + endTime + ", " + shutdownNotice
                + "]";
    }
}
