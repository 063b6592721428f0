/*
 * Builds the rows a payment dialog stacks: a top bar with a back button, a two-button or
 * one-button row, and a notice line about charging. Each builder returns a new LinearLayout or
 * TextView for the caller to add, and sets only the texts and listeners it is given.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * Base of the purchase and result dialogs: the pieces both lay out.
 */
public class PaymentDialog extends Dialog {

	public PaymentDialog(Context context, int theme) {
		super(context, theme);
	}

	/** Image (if any) on the left, a back button on the right that runs listener. */
	public View buildTopBar(Context context, ImageView image, View.OnClickListener listener) {
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(CartoonImageLoader.leftPadding, 5, CartoonImageLoader.rightPadding, 5);
		if (image != null)
			bar.addView(image);
		// A zero-size spacer with weight 1 takes all the free width, which pushes the back button
		// to the right edge whether or not an image was added.
		bar.addView(new View(context), new LayoutParams(0, 0, 1.0F));
		Button back = new Button(context);
		back.setText("返 回");
		back.setOnClickListener(listener);
		bar.addView(back);
		return bar;
	}

	public View buildButtonRow(Button cancel, Button confirm, View.OnClickListener payListener,
			View.OnClickListener closeListener, String cancelText, String confirmText) {
		// Uses the dialog's own context, while buildTopBar and buildNoticeView use the context
		// passed in.
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(10, CartoonImageLoader.spacing, 10, 0);
		cancel.setText(cancelText);
		cancel.setOnClickListener(closeListener);
		confirm.setText(confirmText);
		confirm.setOnClickListener(payListener);
		// Both buttons get width 0 and weight 1, so they split the row equally whatever the length
		// of their text.
		row.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
		row.addView(confirm, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
		return row;
	}

	public View buildSingleButton(Button button, View.OnClickListener listener, String text) {
		LinearLayout row = new LinearLayout(getContext());
		row.setGravity(Gravity.CENTER_HORIZONTAL);
		button.setText(text);
		button.setOnClickListener(listener);
		row.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	/** The carrier-billing notice at the foot, taking weight of the free height. */
	public View buildNoticeView(Context context, float weight) {
		TextView notice = new TextView(context);
		notice.setText("费用将通过短信从话费中扣除");
		notice.setTextSize(CartoonImageLoader.smallTextSize);
		notice.setTextColor(-8289919);
		notice.setGravity(Gravity.CENTER);
		// A height of 0 with a weight only takes effect inside a vertical LinearLayout, where the
		// notice receives that share of the leftover height.
		notice.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, weight));
		return notice;
	}
}
