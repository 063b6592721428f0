/*
 * Collects string entries in a list and string-keyed ParsedResponse values in a map, plus a text
 * and a SIM operator string that only have setters. Both collections are created lazily on the
 * first accepted add, so getItemKeys and getItemMap return null until then.
 */
package sms.purchasesdk.cartoon.model;

import java.util.ArrayList;
import java.util.HashMap;

import sms.purchasesdk.cartoon.ui.ParsedResponse;

public class ProductInfoHolder {
    private ArrayList entries;
    private HashMap bindings;
    private String text;
    private String simOperator;

    /**
     * Returns the live list, or null if addEntry has never accepted a value.
     */
    public ArrayList getItemKeys() {
        return this.entries;
    }

    public HashMap getItemMap() {
        return this.bindings;
    }

    public void putBinding(String key,
                            ParsedResponse value) {
        // Null values and null, empty or whitespace-only keys are dropped silently; nothing is
        // created for them.
        if ((key != null) && (value != null) &&
                (key.trim().length() != 0)) {
            if (this.bindings == null) {
                this.bindings = new HashMap();
            }
            // A repeated key replaces the earlier value.
            this.bindings.put(key, value);
        }
    }

    public void setSimOperator(String simOperator) {
        this.simOperator = simOperator;
    }

    public void setText(String t) {
        this.text = t;
    }

    public void addEntry(String e) {
        // Only null and zero-length strings are rejected; unlike putBinding, a whitespace-only
        // entry such as " " is kept.
        if ((e != null) && (e.length() != 0)) {
            if (this.entries == null) {
                this.entries = new ArrayList();
            }
            this.entries.add(e);
        }
    }
}
