/*
 * Wraps one PayTypeInfo with its string key, the numeric code parsed from that key and an enabled
 * flag. isShutDown checks the status and time window. isMoneyAllowed and isBelowLimit test an
 * entered amount against the allowed-money text. PayTypeVector builds the items and sets enabled
 * for each amount.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.StringUtils;

public class PayTypeItem {

    public int code;
    public String key;
    public PayTypeInfo info;
    // If current payment is supported by the entered money.
    public boolean enabled;

    public PayTypeItem() {
        // Enabled by default
        enabled = true;
    }

    public PayTypeItem(String key, PayTypeInfo info) {
        this.key = key;
        // A non-numeric key gives code -1 through the str2Int fallback.
        this.code = StringUtils.str2Int(this.key, -1);
        this.enabled = true;
        this.info = info;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True while the type is shut down (its shutdown window): callers then show its shutdown notice
     * instead of paying by it.
     */
    public boolean isShutDown() {
        boolean hasStartTime = false, hasEndTime = false;
        boolean match = false;

        // The two tests reduce to status == 0, so any other status never counts as shut down. With
        // both times the current moment must lie between them; with only a start it must be after
        // it; an end time alone gives false.
        if (1 != info.status
                && 0 == info.status) {
            hasStartTime = !StringUtils.isEmpty(info.startTime);
            hasEndTime = !StringUtils.isEmpty(info.endTime);

            if (hasStartTime && hasEndTime) {
                match = FtnnTimeUtils.between(info.startTime, info.endTime);
            } else if (hasStartTime && !hasEndTime) {
                match = FtnnTimeUtils.after(info.startTime);
            }
        }
        return match;
    }

    public boolean isMoneyAllowed(String money) {
        return StringUtils.match(money, info.allowMoney);
    }

    public boolean isBelowLimit(String money) {
        if (null != info.allowMoney) {
            int limit = -1;
            // Splits on commas and hyphens so lists and ranges mix, then keeps the largest value.
            // For "10,20-50" the parts are 10, 20 and 50, so limit is 50 and "30" passes;
            // unparseable parts count as 0.
            String[] denominations = info.allowMoney.split(",|-");
            int l = denominations.length;
            while (l > 0) {
                int value = StringUtils.str2Int(denominations[l-1], 0);
                if (limit <= value) {
                    limit = value;
                }
                --l;
            }

            // A non-numeric amount counts as 0, which passes whenever limit is 0 or more.
            return StringUtils.str2Int(money, 0) <= limit;
        }
        // Without allowed money, no amount is below the limit.
        return false;
    }

    @Override
    public String toString () {
        return "PayType: [" + code + ", " + key + ", " + enabled + ", " + info + "]";
    }
}
