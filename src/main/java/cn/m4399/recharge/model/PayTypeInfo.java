/*
 * Describes one pay type for display and validation; one constructor fills it from the online
 * JSON, and the other leaves it mostly empty. Labels such as unit and hotline start from string
 * resources, and the JSON may replace the hotline. PayTypeVector later overwrites short name,
 * unit, page title and instruction fields from the local XML configuration. Missing JSON keys fall
 * back to org.json opt defaults: empty strings, 0 and 0.0.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

public class PayTypeInfo {

    // Display fields, partly overwritten by the local configuration.
    public String pageTitle = "";
    public String shortName = "";
    /**
     * Resolved from string resources each time an instance is created; the constructor below may
     * then replace the hotline from JSON.
     */
    public String unit = FtnnRes.RStringStr("m4399_rec_unit_yuan");
    public String instructionLink = "";
    public String instructionTitle = "";
    public String instructionDefault = "";
    public String hotline = FtnnRes.RStringStr("m4399_rec_hotline_4399");

    // Field of online data
    public String sdkName;
    public int rank;
    public int payType;
    public double tip;
    public String handMoney;
    public String allowMoney;
    // Amounts offered as buttons (their own field where the allowed money is a range) and the
    // card price text: the allowed amounts
    public String recommendSums;
    public String amountList;
    public String priceText;
    public String intro;
    public String helpUrl;
    public int finishTime;
    // Message of unknown error
    public String unknownError;

    public int status;
    public String shutdownNotice;
    public String startTime;
    public String endTime;

    public PayTypeInfo() {
    }

    public PayTypeInfo(JSONObject json) {
        this();
        sdkName = json.optString("sdk_name");
        rank = json.optInt("sdk_rank");
        payType = json.optInt("sdk_pay_type", 0);
        tip = json.optDouble("tip", 0.0);
        handMoney = json.optString("sdk_hand_money");
        allowMoney = json.optString("sdk_allow_money");
        // Falls back to the allowed money when the recommended key is missing, so the buttons show
        // the allowed amounts by default.
        recommendSums = json.optString("sdk_recommend_money", allowMoney);
        // Both start as the same allowed-money text, for example "10,20,50".
        amountList = priceText = allowMoney;
        // The resource hotline stays unless "tel" is present and not JSON null.
        hotline = !json.isNull("tel") ? json.optString("tel") : hotline;
        // Turns each two-character sequence of backslash and n in the intro into a real line
        // break.
        intro = json.optString("intro").replace("\\n", "\n");
        helpUrl = json.optString("helpurl");
        finishTime = json.optInt("sdk_finish_time");
        unknownError = json.optString("sdk_unknow_err");

        status = json.optInt("stat");
        // A null or absent shutdown value gives a notice formatted from the m4399_rec_mt_title
        // template with the JSON "name" value.
        if (!json.isNull("shutdown")) {
            shutdownNotice = json.optString("shutdown");
        } else {
            shutdownNotice = String.format(FtnnRes.RStringStr("m4399_rec_mt_title"), json.optString("name"));
        }

        // Start and end times stay null when their keys are absent or JSON null.
        if (!json.isNull("starttime")) {
            startTime = json.optString("starttime");
        }
        if (!json.isNull("endtime")) {
            endTime = json.optString("endtime");
        }

        // All three instruction texts start as the SDK name plus a resource suffix; the local
        // configuration may later replace the link and title but leaves instructionDefault.
        instructionLink = sdkName + FtnnRes.RStringStr("m4399_rec_ins_suffix");
        instructionTitle = instructionLink;
        instructionDefault = instructionLink;
    }

    @Override
    public String toString () {
        StringBuilder builder = new StringBuilder()
                .append("PayType: [").append(pageTitle).append(", ").append(shortName).append(", ")
                .append(unit).append(", ").append(instructionLink).append(", ").append(instructionTitle)
                .append(", ").append(instructionDefault).append(", ").append(hotline).append(", ")
                .append(sdkName).append(", ").append(rank).append(", ").append(payType).append(", ")
                .append(tip).append(", ").append(handMoney).append(", ").append(allowMoney)
                .append(", ").append(intro).append(", ").append(helpUrl).append(", ").append(finishTime)
                .append(", ").append(unknownError).append(", ").append(status).append(", ").append(shutdownNotice)
                .append(", ").append(startTime).append(", ").append(endTime).append(", ").append("]");
        return builder.toString();
    }
}
