/*
 * Pays by carrier SMS through the SMSPaycode library once the parent flow has the server's order
 * data. onSmsResult configures the SMSPaycode instance with the app id and key from the reply,
 * then places an order with this object as listener. The library later calls onBillingFinish with
 * the outcome. Code 1001 starts the SMS timer, and any other code delivers a failure result to the
 * user.
 */
package cn.m4399.recharge.a.b.sms;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.pay.flow.PayFlow;
import cn.m4399.recharge.pay.flow.SmsPayFlow;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashMap;

import org.json.JSONObject;

import sms.purchasesdk.cartoon.OnSMSPaycodeListener;
import sms.purchasesdk.cartoon.SMSPaycode;

public class CmSmsPay extends SmsPayFlow implements OnSMSPaycodeListener {
	public SMSPaycode smsPaycode;

	public CmSmsPay(FragmentActivity activity, int channelId) {
		super(activity, channelId);
	}

	@Override
	protected void onSmsResult(JSONObject resultJo) {
		// App info must be set before smsOrder, so these two calls stay in this order.
		smsPaycode = SMSPaycode.getInstance();
		smsPaycode.setAppInfo(resultJo.optString("appid"),
				resultJo.optString("appkey"));
		try {
			// substring(2, 18) sends the 16 characters from index 2 of the order string. For
			// example, "AB0123456789012345XY" becomes "0123456789012345". A shorter string,
			// including the default "0", throws here and ends in the toast below.
			smsPaycode.smsOrder(activity, resultJo.optString("paycode"), this,
					resultJo.optString("order", "0").substring(2, 18));
		} catch (Exception e) {
			e.printStackTrace();
			String tipText = FtnnRes.RStringStr("m4399_rec_sms_yidong_smsorder_error");
			Toast.makeText(activity, tipText + ": " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBillingFinish(int code, HashMap billingResult) {
		FtnnLog.v("CMPayImpl", "Billing finish: {code: " + code + ", billingResult: "
				+ billingResult + "}");
		// Code 1001 starts the timer only when a billing result came with it. Code 1001 with a
		// null result does nothing at all.
		if (code == 1001) {
			if (billingResult != null) {
				FtnnLog.d("CMPayImpl", SMSPaycode.getDescription(code) + ", "
						+ billingResult.toString());
				showSmsTimer();
			}
		} else {
			// The failure carries the library's reason for the code, and the user sees the SMS
			// hint prefix followed by the channel's generic error text.
			String hint = RStringStr("m4399_rec_sms_hint_prefix") + channel.info.unknownError;
			PayResult payResult = new PayResult(channelId, code,
					SMSPaycode.getReason(code), orderId, hint, 1);
			deliverResult(payResult, DisplayMode.SHOW);
		}
	}

	public static class CmSmsPayFactory implements PayFlowFactory {

		@Override
		public PayFlow create(FragmentActivity activity, int channelId) {
			return new CmSmsPay(activity, channelId);
		}

	}
}
