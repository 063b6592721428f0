package sms.purchasesdk.cartoon.order;

import java.util.ArrayList;

/**
 * The items list is created empty, so callers can read its size without a null check.
 */
public class ProductList {
    public ProductList() {
        this.items = new ArrayList();
    }

    public ArrayList items;
}
