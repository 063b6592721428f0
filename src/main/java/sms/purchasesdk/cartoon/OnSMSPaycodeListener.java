/*
 * SMSPaycode's handler calls this with the final code and result map.
 */
package sms.purchasesdk.cartoon;

import java.util.HashMap;

public interface OnSMSPaycodeListener {
    void onBillingFinish(int code, HashMap result);
}
