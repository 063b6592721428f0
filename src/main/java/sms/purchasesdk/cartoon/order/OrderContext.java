/*
 * Holds the state of one order: a ProductInfoHolder, a number and a ready flag set through
 * setters, and display and behaviour values read through getters. Within this class enabled,
 * version, title, body, notice, noticeUrl, orderCount and multiSubs are never reassigned, so their
 * getters always return the initial values: false, 1, empty text, null, 1 and false.
 */
package sms.purchasesdk.cartoon.order;

import sms.purchasesdk.cartoon.model.ProductInfoHolder;

public class OrderContext {
    private final int version = 1;
    private boolean enabled = false;
    private ProductInfoHolder content;

    /**
     * Starts true and changes only through setReady.
     */
    private boolean ready = true;

    private String number;

    private String title, body;

    private String notice, noticeUrl;

    private int orderCount = 1;

    private boolean multiSubs = false;

    public OrderContext() {
        // Title and body start as empty strings rather than null, so getTitle and getBody never
        // return null; notice and noticeUrl do stay null.
        title = body = "";
    }

    public ProductInfoHolder getContent() {
        return content;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setContent(ProductInfoHolder content) {
        this.content = content;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Initialised to false and empty strings; this class has no accessor for these four fields.
     */
    private Boolean sent = false, cancelled = false;

    private String payCode = "", timeStamp = "";

    public boolean isEnabled() {
        return enabled;
    }

    public int getVersion() {
        return this.version;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getNotice() {
        return notice;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public boolean isMultiSubs() {
        return multiSubs;
    }
}
