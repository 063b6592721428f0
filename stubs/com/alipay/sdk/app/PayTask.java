// Stand-in for the Alipay client SDK's PayTask (vendor jar, single-argument pay form).
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Answers every order unpaid (resultStatus 4000) unless a test sets the status to answer.
 */
public class PayTask {
    private static String sStatus = "4000";

    public static void setResultStatus(String status) {
        sStatus = status;
    }

    public PayTask(Activity activity) {
    }

    public String getVersion() {
        return "stub";
    }

    public String pay(String orderInfo) {
        boolean signed = orderInfo != null && orderInfo.contains("&sign=\"") && orderInfo.contains("sign_type=\"RSA\"");
        String status = signed ? sStatus : "4001";
        return "resultStatus={" + status + "};memo={};result={" + (signed && "9000".equals(status) ? orderInfo : "") + "}";
    }
}
