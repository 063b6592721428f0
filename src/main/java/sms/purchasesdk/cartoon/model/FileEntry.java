/*
 * Plain record of four public strings; SmsOrderSender reads name from the first entry.
 */
package sms.purchasesdk.cartoon.model;

public class FileEntry {
    public String code, name, size, value;
}
