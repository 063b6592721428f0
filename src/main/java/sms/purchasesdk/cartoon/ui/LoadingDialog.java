package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		setOwnerActivity((Activity) context);
		requestWindowFeature(1);
		setContentView(new ProgressBar(context));
		setCancelable(false);
	}
}
