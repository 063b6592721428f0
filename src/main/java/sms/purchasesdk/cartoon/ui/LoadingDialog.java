/*
 * Shows a dialog with no title, holding only a spinning ProgressBar, that back presses cannot
 * dismiss; the context must be an Activity or the cast throws.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		setOwnerActivity((Activity) context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		setCancelable(false);
	}
}
