package sms.purchasesdk.cartoon.model;

import java.util.ArrayList;

/**
 * The entries list is created empty, so callers can read its size without a null check.
 */
public class ProductList {
    public ProductList() {
        this.entries = new ArrayList<FileEntry>();
    }

    public ArrayList<FileEntry> entries;
}
