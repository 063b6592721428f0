/*
 * Holds one purchase order and looks up its product in a static table that regProduct fills. An
 * order keeps only its product id and reads name and price from that table on each call, so
 * re-registering an id changes what existing orders report. Status starts at ORDER_STATUS_CHECKING
 * and the error reason is empty, unless the product was unregistered when the order was made.
 */
package com.netease.ntunisdk.base;

import java.util.HashMap;

public class OrderInfo {
    public static final int ORDER_STATUS_CHECKING = 1;
    public static final int ORDER_STATUS_CHECK_OK = 2;
    public static final int ORDER_STATUS_CHECK_ERR = 3;

    /**
     * Keyed by product id; each value is {name as String, price as Float, ratio as Integer}, boxed
     * by regProduct.
     */
    private static final HashMap<String, Object[]> sProducts = new HashMap<String, Object[]>();

    private final String productId;
    private String orderId;
    private String orderDesc;
    private String orderEtc;
    private int orderStatus = ORDER_STATUS_CHECKING;
    private String orderErrReason = "";

    /** Registers a product: its name, its price in yuan, and how many game coins one yuan buys. */
    public static void regProduct(String pId, String pName, float price, int ratio) {
        // Registering an id again replaces its earlier entry.
        sProducts.put(pId, new Object[] {pName, price, ratio});
    }

    public OrderInfo(String productId) {
        this.productId = productId;
        if (!sProducts.containsKey(productId)) {
            orderErrReason = "product not registered: " + productId;
        }
    }

    /**
     * For an id never registered, the name comes back null and the price 0, instead of an
     * exception.
     */
    public String getProductName() {
        Object[] p = sProducts.get(productId);
        return p == null ? null : (String) p[0];
    }

    public float getProductCurrentPrice() {
        Object[] p = sProducts.get(productId);
        return p == null ? 0f : (Float) p[1];
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderDesc(String orderDesc) {
        this.orderDesc = orderDesc;
    }

    public void setOrderEtc(String orderEtc) {
        this.orderEtc = orderEtc;
    }

    public void setOrderStatus(int status) {
        orderStatus = status;
    }

    public void setOrderErrReason(String reason) {
        orderErrReason = reason;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }
}
