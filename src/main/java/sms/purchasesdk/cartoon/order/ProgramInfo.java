/*
 * Public string fields for fee name, service id, amount and order number.
 */
package sms.purchasesdk.cartoon.order;

public class ProgramInfo {
    public String feeName, serviceId;

    public String amount, orderNo;

    public ProgramInfo() {
    }
}
