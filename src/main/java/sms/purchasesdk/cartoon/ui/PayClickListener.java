/*
 * Handles the purchase dialog's confirm click. If the current activity is still alive, it shows
 * the loading dialog and sends message what 2, arg1 1, to the dialog's pay handler. The message
 * carries the pay context and a bundle with the order count and the multiSubs flag.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

class PayClickListener implements View.OnClickListener {
	
	final PurchaseDialog dialog;

	PayClickListener(PurchaseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {

		Activity activity = (Activity) SdkUtils.getContext();
		if (activity.isFinishing()) {
			SdkLog.logError("PurchaseDialog", "Activity is finished!");
			return;
		}
		DialogManager.getInstance().showProgress();

		Bundle bundle = new Bundle();
		bundle.putInt("OrderCount", dialog.orderInfo.getOrderCount());
		bundle.putBoolean("multiSubs", dialog.orderInfo.isMultiSubs());
		Message message = dialog.payHandler.obtainMessage();
		message.what = 2;
		message.obj = dialog.payContext;
		message.arg1 = 1;
		message.setData(bundle);
		message.sendToTarget();
	}
}
