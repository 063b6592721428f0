package sms.purchasesdk.cartoon;

import sms.purchasesdk.cartoon.fingerprint.IdentifyApp;

public class TelecomConfig {
    /** The telecom order prefix is part of the SDK's encrypted config. */
    public static String getTeleContent() {
        // Always throws UnsupportedOperationException, so the telecom order path fails here.
        return IdentifyApp.hidden("telecom order prefix");
    }
}
