/*
 * Overrides dispatchMessage itself, so only what 4 does anything (it calls showLogo) and every
 * other message is dropped.
 */
package sms.purchasesdk.cartoon.ui;

import android.os.Handler;
import android.os.Message;

class DialogHandler extends Handler {
	final PurchaseDialog dialog;

	DialogHandler(PurchaseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void dispatchMessage(Message message) {
		if (message.what == 4)
			dialog.showLogo();
	}
}
