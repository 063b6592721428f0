// Stand-in for the UniPay (China Unicom carrier billing) SDK; the vendor library is not available.
// pay() keeps the request and answers the handler with arg1 2 (failed, unpaid); only a test's own
// call to setPaying(true) makes it answer 1 (paid). 3 would be a user cancel.
package com.unipay.unipay_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.unipay.beans.GameBaseBean;
import com.unipay.beans.PayValueBean;

public class UniPay {
    public enum payType { SMS }

    private static UniPay instance;
    private boolean paying;
    private PayValueBean lastPayment;

    public static UniPay getInstance() {
        if (instance == null)
            instance = new UniPay();
        return instance;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public PayValueBean getLastPayment() {
        return lastPayment;
    }

    public void pay(Context context, GameBaseBean game, PayValueBean payment, payType type, Handler handler) {
        lastPayment = payment;
        Message msg = handler.obtainMessage();
        msg.arg1 = paying ? 1 : 2;
        handler.sendMessage(msg);
    }
}
