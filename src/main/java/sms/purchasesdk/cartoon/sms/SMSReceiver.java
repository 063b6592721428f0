package sms.purchasesdk.cartoon.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import sms.purchasesdk.cartoon.PurchaseCode;

/**
 * Hears the sent report of an order SMS and answers the waiting message: arg1 ORDER_OK when the
 * SMS went out, ORDER_FAIL otherwise.
 */
public class SMSReceiver extends BroadcastReceiver {
    /**
     * Holds the message from the latest setResultMessage call, shared by every receiver instance.
     */
    private static Message resultMessage;

    public static void setResultMessage(Message message) {
        resultMessage = message;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregisters first, so each registration handles a single report.
        context.getApplicationContext().unregisterReceiver(this);
        // RESULT_OK means the SMS was sent, not that the order was charged.
        if (getResultCode() == Activity.RESULT_OK) {
            OrderStatus.setPaid(true);
            resultMessage.arg1 = PurchaseCode.ORDER_OK;
        } else {
            resultMessage.arg1 = PurchaseCode.ORDER_FAIL;
        }
        resultMessage.sendToTarget();
    }
}
