/*
 * Records whether an order SMS went out; SMSReceiver sets it to true.
 */
package sms.purchasesdk.cartoon.sms;

public class OrderStatus {
    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }
}
