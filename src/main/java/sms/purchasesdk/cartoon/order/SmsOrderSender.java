/*
 * Builds the text of a billing SMS and hands it to SmsSender, in one of two formats. Each method
 * turns ids into digits, parses them as longs, encodes them with an SdkUtils encoder and left-pads
 * them with '*' to a fixed width. sendOrder also takes an MD5 of a raw resource and consumes a
 * persisted sequence number, then joins everything through IdentifyApp.SMSOrderContent.
 * sendTeleOrder uses the telecom encoder with narrower widths and prefixes the TelecomConfig
 * content. Both register the caller's Message with SMSReceiver first.
 */
package sms.purchasesdk.cartoon.order;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.util.Log;

import sms.purchasesdk.cartoon.TelecomConfig;
import sms.purchasesdk.cartoon.UnicomPayManager;
import sms.purchasesdk.cartoon.fingerprint.IdentifyApp;
import sms.purchasesdk.cartoon.model.ProductList;
import sms.purchasesdk.cartoon.sms.SMSReceiver;
import sms.purchasesdk.cartoon.sms.SmsSender;
import sms.purchasesdk.cartoon.util.Md5Util;
import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

public class SmsOrderSender {
    final static String TAG = SmsOrderSender.class.getSimpleName();

    /**
     * Prepends '*' until the target length is reached and never truncates, so "AB" with length 5
     * gives "***AB" and a longer string comes back unchanged.
     */
    private static String padLeft(String srcString, int length) {
        while (srcString.length() < length) {
            srcString = "*" + srcString;
        }
        return srcString;
    }

    public static void sendOrder(OrderContext request, Message message) {
        SmsSender smsSender = new SmsSender();

        // Set before anything is sent, so the receiver already holds the caller's message when a
        // result arrives.
        SMSReceiver.setResultMessage(message);
        // Long.parseLong throws NumberFormatException when the digits are empty or exceed the long
        // range; nothing here catches it, so the whole send stops.
        String programid = SdkUtils.toSmsCode(Long.parseLong(SdkUtils
                .toDigits(SdkUtils.getProgramId())));
        if (programid.length() < 8) {
            programid = padLeft(programid, 8);
        }
        SdkLog.logError(TAG, "programid =" + programid);

        String footprint = "", f2 = "";

        UnicomPayManager unicomPayManager = new UnicomPayManager();
        ProductList productList = unicomPayManager.loadProductInfo();
        // With a null or empty product list, f2 stays empty before decryption.
        if (productList != null && productList.entries.size() > 0) {
            f2 = productList.entries.get(0).name;
        }
        f2 = IdentifyApp.decryptPapaya(f2);
        SdkLog.logError("fingerPath", "fingerPath is :" + f2);
        Context context = SdkUtils.getContext();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no raw resource has that name, and openRawResource(0) then
        // throws Resources.NotFoundException.
        int id = resources.getIdentifier(f2, "raw", SdkUtils.getContext().getPackageName());

        footprint = Md5Util.computeMd5(resources.openRawResource(id));
        // The upper-case hex MD5 of the resource becomes the footprint field.
        footprint = footprint.toUpperCase();
        SdkLog.logError(TAG, "fingerStr is :" + footprint);
        String channelid = SdkUtils.toSmsCode(Long.parseLong(SdkUtils.toDigits(SdkUtils.getChannelId())));
        if (channelid.length() < 7) {
            channelid = padLeft(channelid, 7);
        }
        SdkLog.logError(TAG, "channelid =" + channelid);
        String imsi = SdkUtils.toSmsCode(Long.parseLong(SdkUtils.toDigits(SdkUtils.getImsi())));
        if (imsi.length() < 10) {
            imsi = padLeft(imsi, 10);
        }
        // Long.valueOf reads the raw pay code without toDigits, so any non-digit character throws
        // here before the stripped version is computed.
        long payCodeValue = Long.valueOf(SdkUtils.getPayCode());
        SdkLog.logError(TAG, "a =" + payCodeValue);
        String paycode = SdkUtils.toSmsCode(Long.parseLong(SdkUtils.toDigits(SdkUtils.getPayCode())));
        if (paycode.length() < 8) {
            paycode = padLeft(paycode, 8);
        }
        SdkLog.logError(TAG, "paycode =" + paycode);
        // The counter is increased, stored in memory and persisted in encrypted form before the
        // SMS is built. Each call therefore uses up a new number even if the send later fails.
        long dmsn = IdentifyApp.getdmsn() + 1;
        IdentifyApp.setdmsn(dmsn);
        SdkUtils.saveDmsn(SdkUtils.encrypt(String.valueOf(dmsn)));
        String dmsnStr = SdkUtils.toSmsCode(dmsn);
        String time = SdkUtils.getTime();
        if (time.length() < 7) {
            time = padLeft(time, 7);
        }
        SdkLog.logError(TAG, "time =" + time);
        if (dmsnStr.length() < 4) {
            dmsnStr = padLeft(dmsnStr, 4);
        }
        SdkLog.logError(TAG, "dmsn =" + dmsnStr);
        String OriginalTimeStr = SdkUtils.getOriginalTime();
        SdkLog.logError(TAG, "OriginalTime =" + OriginalTimeStr);
        // The fields go out at fixed minimum widths: time 7, program 8, channel 7, pay code 8,
        // IMSI 10 and sequence 4. The unencoded counter is also passed with its encoded form.
        smsSender.send(
                IdentifyApp.SMSOrderContent(time, programid, channelid,
                        paycode, SdkUtils.getAppId(), SdkUtils.getAppVersion(),
                        SdkUtils.getSdkVersion(), imsi, footprint,
                        SdkUtils.getImei(), dmsnStr,
                        OriginalTimeStr, String.valueOf(dmsn)), message);
    }

    /**
     * Telecom format: toTeleCode with widths program 3, channel 6, pay code 7 and time 6, and no
     * footprint, IMSI or sequence counter.
     */
    public static void sendTeleOrder(OrderContext request, Message message) {
        SmsSender smsSender = new SmsSender();

        SMSReceiver.setResultMessage(message);

        String programid = SdkUtils.toTeleCode(Long.parseLong(SdkUtils
                .toDigits(SdkUtils.getProgramId())));
        if (programid.length() < 3) {
            programid = padLeft(programid, 3);
        }
        Log.d(TAG, "oriprogramid =" + SdkUtils.getProgramId());
        Log.d(TAG, "oriprogramid num =" + SdkUtils.toDigits(SdkUtils.getProgramId()));
        Log.d(TAG, "programid =" + programid);


        String channelid = SdkUtils
                .toTeleCode(Long.parseLong(SdkUtils.toDigits(SdkUtils.getChannelId())));
        if (channelid.length() < 6) {
            channelid = padLeft(channelid, 6);
        }
        Log.d(TAG, "orichannelid =" + SdkUtils.getChannelId());
        Log.d(TAG, "orichannelid num =" + SdkUtils.toDigits(SdkUtils.getChannelId()));
        Log.d(TAG, "channelid =" + channelid);

        long payCodeValue = Long.valueOf(SdkUtils.getPayCode());
        Log.d(TAG, "a =" + payCodeValue);
        String paycode = SdkUtils.toTeleCode(Long.parseLong(SdkUtils
                .toDigits(SdkUtils.getPayCode())));
        if (paycode.length() < 7) {
            paycode = padLeft(paycode, 7);
        }
        Log.d(TAG, "oripaycode =" + SdkUtils.getPayCode());
        Log.d(TAG, "oripaycode num =" + SdkUtils.toDigits(SdkUtils.getPayCode()));
        Log.d(TAG, "paycode =" + paycode);

        // The time field comes from getOriginalTime parsed as a long, so that value must be all
        // digits; getTime appears only in the log lines below.
        String time = SdkUtils.toTeleCode(Long.parseLong(SdkUtils
                .getOriginalTime()));
        if (time.length() < 6) {
            time = padLeft(time, 6);
        }
        Log.d(TAG, "oritime =" + SdkUtils.getTime());
        Log.d(TAG, "oritime num =" + SdkUtils.toDigits(SdkUtils.getTime()));
        Log.d(TAG, "time =" + time);

        String OriginalTimeStr = SdkUtils.getOriginalTime();
        SdkLog.logError(TAG, "OriginalTime =" + OriginalTimeStr);


        String telecontent = TelecomConfig.getTeleContent();
        Log.d(TAG, "telecontent =" + telecontent);
        // a channel id of zero is sent as null; an unparsable one is passed through
        boolean noChannel;
        try {
            noChannel = Long.parseLong(SdkUtils.toDigits(SdkUtils.getChannelId())) == 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            noChannel = false;
        }
        // Apart from the encoded fields, the raw original time and the digit forms of the program
        // and channel ids are passed, and the TelecomConfig text is prepended unchanged.
        String content = telecontent + IdentifyApp.SMSTeleOrderContent(time, programid, paycode, channelid, SdkUtils.getSdkVersion(), SdkUtils.getAppVersion(), SdkUtils.getOriginalTime(), SdkUtils.toDigits(SdkUtils.getProgramId()), noChannel ? null : SdkUtils.toDigits(SdkUtils.getChannelId()));
        Log.d(TAG, "content =" + content);
        smsSender.send(content, message);
    }
}
