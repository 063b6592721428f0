package sms.purchasesdk.cartoon.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

class ClearOnKeyListener implements View.OnKeyListener {
	final PurchaseDialog dialog;

	ClearOnKeyListener(PurchaseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		// The view must be an EditText. Returning false lets the event continue.
		if (keyCode == KeyEvent.KEYCODE_CLEAR) {
			((EditText) view).setText("");
		}
		return false;
	}
}
