/*
 * Carries the outcome of a payment and maps result codes to localized messages. The static
 * messageNames table links each known code to a string resource name, which getMessage resolves
 * through FtnnRes. Instances are Parcelable: they are written and read field by field in one fixed
 * order, so they can pass between Android components.
 */
package cn.m4399.recharge.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

public class PayResult implements Parcelable {

    /**
     * String resource names of result messages, by result code.
     */
    public static final SparseArray<String> messageNames = new SparseArray<String>();
    static {
        messageNames.put(3002, "m4399_rec_result_no_network");
        messageNames.put(3003, "m4399_rec_result_faile_fetch_online_date");
        // Success messages
        messageNames.put(9000, "m4399_rec_result_success");
        messageNames.put(9001, "m4399_rec_result_on_process");
        messageNames.put(9002, "m4399_rec_result_order_submitted_tips");
        messageNames.put(4009, "m4399_rec_result_order_error");
        messageNames.put(4000, "m4399_rec_result_system_abnormal");
        messageNames.put(4001, "m4399_rec_result_error_data");
        messageNames.put(6001, "m4399_rec_result_user_canclled");
        messageNames.put(6002, "m4399_rec_result_failed_pay");
        messageNames.put(7001, "m4399_rec_result_failed_pay_online");
        messageNames.put(7002, "m4399_rec_result_failed_exchange_youbi");
        messageNames.put(7003, "m4399_rec_result_miss_result");
        messageNames.put(7004, "m4399_rec_result_send_sms_failed");
        messageNames.put(7020, "m4399_rec_result_failed_unknown");
    }

    /**
     * An unmapped code passes a null resource name to RStringStr; only if that call throws does
     * the unknown-failure message stand in.
     */
    public static String getMessage(Context context, int result) {
        String message = "";
        try {
            message = FtnnRes.RStringStr(messageNames.get(result));
        } catch (Exception e) {
            message = FtnnRes.RStringStr("m4399_rec_result_failed_unknown");
        }

        return message;
    }

    /**
     * Defaults used by the no-argument constructor: code -1 matches no entry in messageNames, and
     * flag 1 keeps isFlagOff false.
     */
    private int id = 68;
    private int code = -1;
    private String msg = "";
    private String detail = "";
    private String extra = "";
    private int flag = 1;

    public PayResult() {
    }

    public PayResult(int id, int code, String msg, String detail, String extra, int flag) {
        this.id = id;
        this.code = code;
        this.msg = msg;
        this.detail = detail;
        this.extra = extra;
        this.flag = flag;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, code, msg, detail, extra,
     * flag. Changing one side without the other mixes up the fields.
     */
    public PayResult(Parcel in) {
        id = in.readInt();
        code = in.readInt();
        msg = in.readString();
        detail = in.readString();
        extra = in.readString();
        flag = in.readInt();
    }

    /**
     * Codes 9000, 9001 and 9002 are the success-group entries in messageNames; every other code,
     * including the default -1, gives false.
     */
    public boolean isSuccessOrProcessing() {
        if (code == 9001
                || code == 9002
                || code == 9000) {
            return true;
        }
        return false;
    }

    /**
     * Only a flag of exactly 0 counts as off; any other value, including the default 1, is on.
     */
    public boolean isFlagOff() {
        return 0 == this.flag;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getId() {
        return id;
    }

    public String getDetail() {
        return detail;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "Result: [" + code + ", " + msg + ", " + id + ", " + detail + ", " + extra + ", " + flag + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract read back by the Parcel constructor.
        dest.writeInt(id);
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeString(detail);
        dest.writeString(extra);
        dest.writeInt(flag);
    }

    /**
     * The Parcelable contract needs this public static CREATOR to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<PayResult> CREATOR = new Parcelable.Creator<PayResult>() {
        public PayResult createFromParcel(Parcel in) {
            return new PayResult(in);
        }

        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };
}
