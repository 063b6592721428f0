package sms.purchasesdk.cartoon.model;

/**
 * A plain holder for a VAC paycode (code, props, money in fen, mode) plus owner, memo and a time
 * range, all public strings.
 */
public class VacInfo {
    public String ownerId, memo, startTime, endTime;
    public String vacCode, props, money, vacMode;

    public VacInfo() {
    }
}
