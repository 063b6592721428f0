/*
 * Holds a raw, untyped list in a public field that starts null.
 */
package sms.purchasesdk.cartoon.order;

import java.util.ArrayList;

public class ItemList {
    public ItemList() {
    }

    public ArrayList items;
}
