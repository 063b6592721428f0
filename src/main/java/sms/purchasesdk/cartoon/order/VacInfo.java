package sms.purchasesdk.cartoon.order;

/**
 * A plain holder for owner, memo and a time range, all public strings.
 */
public class VacInfo {
    public String ownerId, memo, startTime, endTime;

    public VacInfo() {
    }
}
