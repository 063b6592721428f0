package sms.purchasesdk.cartoon.ui;

public class ParsedResponse {
    public String title;
    public String content;
    public String mValue;
    /**
     * Colors are packed ARGB ints. They are negative because the alpha byte is set.
     */
    public int textColor = -8289919;
    public int shadowColor = -16777216;
}
