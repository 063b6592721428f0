package sms.purchasesdk.cartoon.fingerprint;

/**
 * Order-SMS content and the SDK's hidden values. The encrypted config is not decoded in this
 * build: every path that needs it fails here with UnsupportedOperationException.
 */
public class IdentifyApp {
    /**
     * Zero until setdmsn is called.
     */
    private static long dmsn;

    /**
     * Never returns. It is declared as String so callers can write return hidden(...).
     */
    public static String hidden(String what) {
        throw new UnsupportedOperationException(what + " is in the SDK's encrypted config, which is not decoded");
    }

    public static String decryptPapaya(String value) {
        return hidden("decryptPapaya");
    }

    public static String getOrderNumber() {
        return hidden("order SMS number");
    }

    public static long getdmsn() {
        return dmsn;
    }

    public static void setdmsn(long value) {
        dmsn = value;
    }

    /**
     * Fields are joined in order with no separator; "12", null, "AB" gives "12AB".
     */
    public static String SMSOrderContent(String... fields) {
        return join(fields);
    }

    public static String SMSTeleOrderContent(String... fields) {
        return join(fields);
    }

    /** The fixed-width fields come padded by the caller; a null field is left out. */
    private static String join(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields)
            if (f != null)
                sb.append(f);
        return sb.toString();
    }
}
