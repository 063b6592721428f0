package sms.purchasesdk.cartoon;

import java.util.HashMap;

/**
 * The purchase in progress as the dialogs see it: its result code and the map handed back.
 */
public class PayContext {
    /**
     * Zero until set. SMSPaycode reads it on message 5 to report to the listener.
     */
    private int resultCode;
    private HashMap returnObject;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setReturnObject(HashMap returnObject) {
        this.returnObject = returnObject;
    }

    public int getResultCode() {
        return resultCode;
    }

    public HashMap getReturnObject() {
        return returnObject;
    }
}
