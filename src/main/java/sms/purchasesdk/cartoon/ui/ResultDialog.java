/*
 * Full-screen dialog that reports a payment outcome. The result code picks a success or failure
 * title, icon, text colour and reason text. show stacks a top bar, the icon and title over a
 * divider and the reason, one button and a notice view inside a scrolling background. The
 * handlers, pay context and return object are package-private for the click listeners created at
 * the end. Dismissing it also hides the purchase dialog held by DialogManager, so both close
 * together.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import sms.purchasesdk.cartoon.PayContext;
import sms.purchasesdk.cartoon.PurchaseCode;
import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

public class ResultDialog extends PaymentDialog {
	private final String TAG = "ResultDialog";
	private String title = "";
	private String reason = "";
	private String buttonText = "";
	private Bitmap iconBitmap;
	private ImageView iconView;
	private TextView messageView;
	private int textColor;
	private ScrollView scrollView;
	Button confirmButton;
	private Drawable backgroundDrawable;
	private Boolean success = true;

	/**
	 * Package-private so the button and header listeners can read the outcome and the handlers.
	 */
	int resultCode;
	PayContext payContext;
	Handler primaryHandler;
	Handler secondaryHandler;
	HashMap returnObject;

	/**
	 * context must be an Activity. The fields are assigned before init because init reads
	 * returnObject to pick the failure icon; calling it earlier would always see null.
	 */
	public ResultDialog(Context context, PayContext payContext,
			Handler primaryHandler, Handler secondaryHandler, int resultCode,
			HashMap returnObject) {
		super(context, android.R.style.Theme);
		setOwnerActivity((Activity) context);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Points the SDK context at this dialog's activity when it is unset or different, so the
		// button, bitmaps and views below are tied to it.
		if ((SdkUtils.getContext() == null)
				|| (SdkUtils.getContext() != getOwnerActivity()))
			SdkUtils.setContext(context);

		this.resultCode = resultCode;
		this.primaryHandler = primaryHandler;
		this.secondaryHandler = secondaryHandler;
		this.payContext = payContext;
		this.returnObject = returnObject;

		confirmButton = new Button(SdkUtils.getContext());

		init(resultCode);
		loadDrawables();
	}
	
	private void loadDrawables(){
		if (this.backgroundDrawable == null) {
			Bitmap bitmap = CartoonImageLoader.getBitmap(SdkUtils.getContext(),
					"dmiap/smsimage/vertical/bg.png");
			if (bitmap != null)
				this.backgroundDrawable = new BitmapDrawable(bitmap);
		}
	}
	
	/**
	 * Codes 1001 and 1214 take the success branch and every other code fails. On failure, the icon
	 * depends on returnObject: null chooses icon_info and non-null chooses icon_false. Both
	 * branches take the reason text from PurchaseCode.getReason.
	 */
	private void init(int resultCode) {
		if (resultCode == 1001||resultCode==1214) {// 支付成功
			title = "支付成功";
			buttonText = "确 定";
			iconBitmap = CartoonImageLoader.getBitmap(SdkUtils.getContext(),
					"dmiap/smsimage/vertical/icon_success.png"); // 成功图标
			textColor = -11037110; // 成功字体颜色
			reason = PurchaseCode.getReason(resultCode);
			success = true;
		} else {// 支付失败
			title = "支 付 失 败";
			success = false;
			textColor = -4703429;
			if (returnObject == null) {
				SdkLog.logError(TAG, "mReturnObject null order fail ="
						+ resultCode);
				iconBitmap = CartoonImageLoader.getBitmap(SdkUtils.getContext(),
						"dmiap/smsimage/vertical/icon_info.png"); // 失败图标
			} else {
				SdkLog.logError(TAG, "mReturnObject order fail =" + resultCode);
				iconBitmap = CartoonImageLoader.getBitmap(SdkUtils.getContext(),
						"dmiap/smsimage/vertical/icon_false.png"); // 失败图标
			}
			reason = PurchaseCode.getReason(resultCode); // 失败原因
			buttonText = "确 定";

		}
	}

	/**
	 * Splits CartoonImageLoader.screenHeight between the icon/title band and the reason text,
	 * keeping 2px for the divider between them. With a height of 400 and density 1.5, the band
	 * gets 280 and the reason 400 - 280 - 2 = 118. Below density 1.0 the band takes 65%, which is
	 * 260 of 400, leaving 138.
	 */
	private View createMessageLayout() {
		LinearLayout layout = new LinearLayout(SdkUtils.getContext());
		// The width is 95% of SdkUtils.screenWidth, centred horizontally; for example, 480 gives
		// 456.
		int width = (int) (SdkUtils.screenWidth * 0.95);
		LayoutParams mainParams = new LayoutParams(width,
				CartoonImageLoader.screenHeight);
		mainParams.gravity = Gravity.CENTER_HORIZONTAL;
		mainParams.topMargin = CartoonImageLoader.spacing;

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(mainParams);

		// 图片+标题内容
		int contentHeight ;
		if (SdkUtils.density < 1.0F) {
			contentHeight = (int) (CartoonImageLoader.screenHeight * 0.65);
		} else {
			contentHeight = (int) (CartoonImageLoader.screenHeight * 0.70);
		}
		LinearLayout pictureLayout = new LinearLayout(SdkUtils.getContext());
		LayoutParams pictureParams = new LayoutParams(LayoutParams.MATCH_PARENT, contentHeight);
		// 横向方向布局
		pictureLayout.setOrientation(LinearLayout.HORIZONTAL);
		pictureLayout.setLayoutParams(pictureParams);
		pictureLayout.setGravity(Gravity.CENTER);

		// 显示图片
		ImageView pictureView = new ImageView(SdkUtils.getContext());
		pictureView.setImageBitmap(iconBitmap);
		pictureLayout.addView(pictureView);// 显示图片

		// 显示文字
		TextView textView = new TextView(SdkUtils.getContext());
		textView.setTextSize(25.0F);
		textView.setTextColor(textColor); // 标题颜色
		textView.setGravity(Gravity.CENTER); // 显示内容居中
		textView.setText(title);// 标题内容

		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = 10; // 离左边界距离
		textParams.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(textParams);

		pictureLayout.addView(textView); // 标题

		layout.addView(pictureLayout);

		// 显示分割线
		textView = new TextView(SdkUtils.getContext());
		// 分割线高2px
		textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
		// 设置分割线的背景
		textView.setBackgroundDrawable(new BitmapDrawable(CartoonImageLoader
				.getBitmap(SdkUtils.getContext(),
						"dmiap/smsimage/vertical/line.png")));
		layout.addView(textView);

		// 描述提示显示
		this.messageView = new TextView(SdkUtils.getContext());
		int messageHeight = CartoonImageLoader.screenHeight - contentHeight - 2;
		LayoutParams messageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, messageHeight);
		// 位于父容器中心
		messageParams.gravity = Gravity.CENTER;

		messageView.setPadding(10, 0, 10, 10); // 内边距
		messageView.setGravity(Gravity.CENTER); // 居中
		messageView.setLayoutParams(messageParams);
		messageView.setTextColor(-8289919);
		messageView.setText(reason); // 提示内容

		// Reasons longer than 20 characters drop to 12sp so they fit the fixed height left for
		// them.
		if (reason.length() > 20)
			messageView.setTextSize(12.0F);
		else {
			messageView.setTextSize(15.0F);
		}
		layout.addView(messageView);
		return layout;
	}

	/**
	 * The purchase dialog is hidden first but stays referenced in DialogManager.
	 */
	@Override
	public void dismiss() {
		DialogManager.getInstance().hidePurchase();
		super.dismiss();
	}

	/**
	 * Stacks the top bar with the header listener, the message area, one button with the button
	 * listener, and the notice view with 0.2F.
	 */
	public View buildContent() {
		LinearLayout contentLayout = new LinearLayout(SdkUtils.getContext());
		LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		contentParams.gravity = Gravity.CENTER_HORIZONTAL;

		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(contentParams);

		contentLayout.addView(buildTopBar(SdkUtils.getContext(),
				this.iconView, this.headerListener));
		contentLayout.addView(createMessageLayout()); // 提示内容
		contentLayout.addView(buildSingleButton(this.confirmButton,
				this.buttonListener, this.buttonText));
		contentLayout.addView(buildNoticeView(SdkUtils.getContext(), 0.2F));

		LayoutParams parentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.scrollView = new ScrollView(SdkUtils.getContext());
		this.scrollView.setLayoutParams(parentParams);
		this.scrollView.setFillViewport(true);
		this.scrollView.setBackgroundDrawable(this.backgroundDrawable);
		this.scrollView.addView(contentLayout);
		
		return this.scrollView;

	}

	@Override
	public void show() {
		setContentView(buildContent());
		setCancelable(false);
		super.show();
	}

	/**
	 * These run before the constructor body, so RebuyClickListener and ConfirmClickListener exist
	 * by the time show hands them to the builders.
	 */
	private View.OnClickListener buttonListener = new RebuyClickListener(this);
	private View.OnClickListener headerListener = new ConfirmClickListener(this);

}
