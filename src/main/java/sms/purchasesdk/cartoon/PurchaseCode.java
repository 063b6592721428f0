/*
 * Purchase result codes, and getReason, which turns a code into a Chinese message for the player.
 */
package sms.purchasesdk.cartoon;

public class PurchaseCode {
    public static final int ORDER_OK = 1001;
    public static final int ORDER_FAIL = 1110;
    public static final int BILL_CANCEL = 1201;

    public static String getReason(int code) {
        switch (code) {
            case 1000:
            case 1001:
            case 1214:
                return "订购成功";
            case 1110:
            case 1213:
                return "订购失败，请稍后再试";
            case 1201:
                return "已取消购买";
            case 1900:
                return "没有与该价格对应的计费点";
            default:
                // An unknown code keeps its number in the message: 1500 gives 订购失败（1500）.
                return "订购失败（" + code + "）";
        }
    }
}
