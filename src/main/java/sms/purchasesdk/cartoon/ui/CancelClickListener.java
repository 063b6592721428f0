/*
 * Handles a close click on the purchase dialog. Unless the SDK's current activity is finishing, it
 * closes the dialog and reports a cancel result to the dialog's cancel handler through the pay
 * context.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import sms.purchasesdk.cartoon.PurchaseCode;
import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

class CancelClickListener implements View.OnClickListener {
	final PurchaseDialog dialog;

	CancelClickListener(PurchaseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		// SdkUtils.getContext() must hold an Activity, or this cast fails. The finishing check
		// stops the dialog and handler from being touched once the activity is closing.
		Activity activity = (Activity) SdkUtils.getContext();
		if (activity.isFinishing()) {
			SdkLog.logError("PurchaseDialog", "Activity is finished!");
			return;
		}

		// Dismisses first, then sends BILL_CANCEL with no extra data to cancelHandler as message 5.
		dialog.dismiss();
		dialog.payContext.setResultCode(PurchaseCode.BILL_CANCEL);
		dialog.payContext.setReturnObject(null);
		Message message = dialog.cancelHandler.obtainMessage();
		message.what = 5;
		message.obj = dialog.payContext;
		message.sendToTarget();
	}
}
