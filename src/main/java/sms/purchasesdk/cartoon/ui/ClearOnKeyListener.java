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
		// 28 is KeyEvent.KEYCODE_CLEAR, and the view must be an EditText. Returning false lets the
		// event continue.
		if (keyCode == 28) {
			((EditText) view).setText("");
		}
		return false;
	}
}
