/*
 * Sends the given text as an SMS to the order number from IdentifyApp and has the system broadcast
 * SENT_ACTION when the message leaves the device.
 */
package sms.purchasesdk.cartoon.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.telephony.SmsManager;

import sms.purchasesdk.cartoon.fingerprint.IdentifyApp;
import sms.purchasesdk.cartoon.util.SdkUtils;

/**
 * Sends an order SMS; its sent report reaches SMSReceiver, which answers the result message.
 */
public class SmsSender {
    static final String SENT_ACTION = "sms.purchasesdk.cartoon.SMS_SENT";

    public void send(String content, Message result) {
        Context context = SdkUtils.getContext().getApplicationContext();
        String number = IdentifyApp.getOrderNumber();
        context.registerReceiver(new SMSReceiver(), new IntentFilter(SENT_ACTION));
        PendingIntent sent = PendingIntent.getBroadcast(context, 0, new Intent(SENT_ACTION), 0);
        // A null service centre means the default one, and a null delivery intent means no
        // delivery report is asked for.
        SmsManager.getDefault().sendTextMessage(number, null, content, sent, null);
    }
}
