package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

class PayClickListener implements android.view.View.OnClickListener {
	
	final PurchaseDialog dialog;

	PayClickListener(PurchaseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {

		Activity localActivity = (Activity) SdkUtils.getContext();
		if (localActivity.isFinishing()) {
			SdkLog.logError("PurchaseDialog", "Activity is finished!");
			return;
		}
		// The purchase dialog stays open and a progress dialog is shown. payHandler then gets
		// message 2 with arg1 1, and the bundle carries the order count and the multiSubs flag.
		DialogManager.getInstance().showProgress();

		Bundle bundle = new Bundle();
		bundle.putInt("OrderCount", dialog.orderInfo.getOrderCount());
		bundle.putBoolean("multiSubs", dialog.orderInfo.isMultiSubs());
		Message localMessage = dialog.payHandler.obtainMessage();
		localMessage.what = 2;
		localMessage.obj = dialog.purchaseCallback;
		localMessage.arg1 = 1;
		localMessage.setData(bundle);
		localMessage.sendToTarget();
	}
}
