package sms.purchasesdk.cartoon.ui;

import android.graphics.Color;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParsedResponse {
    public String title;
    public String content;
    public String mValue;
    /**
     * Colors are packed ARGB ints. They are negative because the alpha byte is set.
     */
    public int titleColor = -8289919;
    public int valueColor = Color.BLACK;
    /**
     * Labelled values (such as "支付金额:"), each a ParsedResponse, in document order.
     */
    private final Map params = new LinkedHashMap();

    public Map getParams() {
        return params;
    }
}
