/*
 * Full-screen order confirmation dialog that lists the order's items as title/value rows in a
 * scrolling layout, with cancel and confirm buttons, an optional notice link and a notice view.
 * Content is rebuilt from the current OrderContext on every show, so a dialog reused through
 * setOrderInfo displays the new order. Background drawables are loaded once and cached. Confirm
 * posts to payHandler through PayClickListener, and the close listener posts a cancel to
 * cancelHandler through CancelClickListener. Views are built on SdkUtils.getContext(), which the
 * constructor points at the owner activity.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sms.purchasesdk.cartoon.PayContext;
import sms.purchasesdk.cartoon.util.SdkUtils;
import sms.purchasesdk.cartoon.order.OrderContext;

public class PurchaseDialog extends PaymentDialog {
	private final String TAG = "PurchaseDialog";
	private int state = 0;
	private Button cancelButton;
	private Button confirmButton;
	private ImageView headerImage;
	private String cancelText = "";
	private String confirmText = "";
	private Boolean isLandscape = false;
	private Drawable infoBackground = null;
	private Bitmap logoBitmap = null;
	private LinearLayout contentLayout;
	private Drawable backgroundDrawable;
	/**
	 * These four are package-private so the click listeners in this package can read them
	 * directly.
	 */
	OrderContext orderInfo;
	PayContext payContext;
	Handler cancelHandler;
	Handler payHandler;
	private ImageView bannerImage;
	private ScrollView scrollView;
	private Drawable lineDrawable;
	private View contentView;
	private ProgressBar progressBar;
	private Handler refreshHandler = new DialogHandler(this);

	/**
	 * context must be an Activity, since it is cast for setOwnerActivity.
	 */
	public PurchaseDialog(Context context, Handler payHandler, Handler cancelHandler, 
			PayContext payContext, OrderContext orderInfo) {
		super(context, android.R.style.Theme);
		setOwnerActivity((Activity) context);
		// The feature must be requested before any content view is set, and here that only
		// happens in show().
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		this.payContext = payContext;
		this.cancelHandler = cancelHandler;
		this.payHandler = payHandler;

		// When the global SDK context is not this dialog's activity, it is replaced. Every view
		// built here and in show then belongs to the activity that owns the dialog.
		if (context == null || SdkUtils.getContext() != this.getOwnerActivity())
			SdkUtils.setContext(getOwnerActivity());

		setOrderInfo(orderInfo);

		// Created after the context switch above, so the buttons use the owner activity.
		cancelButton = new Button(SdkUtils.getContext());
		confirmButton = new Button(SdkUtils.getContext());
		
		cancelText = "取 消";
		confirmText = "确 定";
	}

	/**
	 * Builds a padded row on a white BackgroundFactory background holding the notice text. A
	 * non-blank linkUrl turns the text into an anchor whose href is the order's notice URL; a null
	 * or blank one leaves plain text.
	 */
	private View createLinkRow(String linkHint, String linkUrl) {
		LinearLayout row = new LinearLayout(SdkUtils.getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		row.setOrientation(LinearLayout.VERTICAL);
		
		layoutParams.leftMargin = 10;
		layoutParams.rightMargin = 10;
		layoutParams.topMargin = 10;
		layoutParams.bottomMargin = 10;
		row.setLayoutParams(layoutParams);
		
		row.setBackgroundDrawable(BackgroundFactory.create(Color.WHITE, 10, 10));
		row.setPadding(6, 6, 6, 6);

		TextView hintView = new TextView(SdkUtils.getContext());
		if ((linkUrl != null) && (linkUrl.trim().length() != 0)) {
			hintView.setText(Html.fromHtml("<a href=\"" + orderInfo.getNoticeUrl() + "\">" + linkHint + "</a> "));
			// LinkMovementMethod makes the anchor react to taps; without it the link is drawn but
			// does nothing.
			hintView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			hintView.setText(linkHint);
		}
		
		hintView.setLineSpacing(1.0F, 1.3F);
		hintView.setTextSize(CartoonImageLoader.buttonTextSize);
		hintView.setTextColor(-8289919);
		row.addView(hintView);

		return row;
	}

	/**
	 * One horizontal row per order item: the title in its own colour, then the value in a
	 * ProductItemView. The value is kept to one line and set to marquee repeatedly (-1) instead of
	 * wrapping.
	 */
	private View createProductRow(ParsedResponse parsedResponse) {
		LinearLayout rowLayout = new LinearLayout(SdkUtils.getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setPadding(10, 5, 10, 5);
		rowLayout.setLayoutParams(layoutParams);

		TextView titleView = new TextView(SdkUtils.getContext());
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.rightMargin = 3;
		
		titleView.setLayoutParams(titleParams);
		titleView.setText(parsedResponse.title);
		titleView.setTextColor(parsedResponse.titleColor);
		titleView.setTextSize(CartoonImageLoader.buttonTextSize);
		rowLayout.addView(titleView);

		ProductItemView itemView = new ProductItemView(SdkUtils.getContext());
		itemView.setTextSize(CartoonImageLoader.buttonTextSize);
		LayoutParams itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		itemView.setLayoutParams(itemParams);
		itemView.setText(parsedResponse.mValue);
		itemView.setSingleLine();
		itemView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		itemView.setMarqueeRepeatLimit(-1);
		itemView.setTextColor(parsedResponse.valueColor);
		rowLayout.addView(itemView);

		return rowLayout;
	}

	/**
	 * The first call made while lineDrawable is null creates the drawable, and later calls share
	 * it, so callers reset lineDrawable to switch images. A null bitmap gives an ImageView with no
	 * background.
	 */
	private ImageView createDivider(Bitmap bitmap) {
		ImageView dividerView = new ImageView(SdkUtils.getContext());
		LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		dividerView.setLayoutParams(dividerParams);

		if (bitmap != null) {
			if (this.lineDrawable == null)
				this.lineDrawable = new BitmapDrawable(bitmap);
			
			dividerView.setBackgroundDrawable(this.lineDrawable);
		}

		return dividerView;
	}

	/**
	 * Loads each background at most once per dialog. If an asset can't be read, its field stays
	 * null and the next show tries again.
	 */
	private void loadDrawables() {
		if (this.infoBackground == null) {
			Bitmap bitmap = CartoonImageLoader.getBitmap(SdkUtils.getContext(), "dmiap/smsimage/vertical/infobg.9.png");
			if (bitmap != null) {
				// The bitmap's nine-patch chunk tells NinePatchDrawable which regions stretch; new
				// Rect() gives it zero padding.
				byte[] chunk = bitmap.getNinePatchChunk();
				NinePatch.isNinePatchChunk(chunk);
				this.infoBackground = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
			}
		}

		if (this.backgroundDrawable == null) {
			Bitmap bitmap = CartoonImageLoader.getBitmap(SdkUtils.getContext(), "dmiap/smsimage/vertical/bg.png");
			if (bitmap != null)
				this.backgroundDrawable = new BitmapDrawable(bitmap);
		}
	}

	private View buildContent() {
		// The layout choice follows CartoonImageLoader.landscape. Both branches build the same
		// structure, and only the notice view weight differs.
		isLandscape = CartoonImageLoader.landscape;
		return this.isLandscape ? buildLandscapeContent()
				: buildPortraitContent();
	}

	/**
	 * Stacks the top bar, the item list, the button row, a notice link when the order has notice
	 * text, and the notice view, in that order. The stack is wrapped in a ScrollView with
	 * fillViewport, so short content still fills the screen under the background.
	 */
	private View buildPortraitContent() {
		contentLayout = new LinearLayout(SdkUtils.getContext());
		LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(contentParams);

		contentLayout.addView(buildTopBar(SdkUtils.getContext(), this.headerImage, this.closeListener));
		this.contentView = createInfoListPortrait();
		contentLayout.addView(this.contentView);
		contentLayout.addView(buildButtonRow(this.cancelButton, this.confirmButton, 
				payListener, closeListener, this.cancelText, this.confirmText));
		

		// A null or whitespace-only notice adds no link row.
		String notice = this.orderInfo.getNotice();
		if ((notice != null) && (notice.trim().length() != 0))
			contentLayout.addView(createLinkRow(notice, this.orderInfo.getNoticeUrl()));

		contentLayout.addView(buildNoticeView(SdkUtils.getContext(), 0.3F));
		LayoutParams parentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.scrollView = new ScrollView(SdkUtils.getContext());
		this.scrollView.setLayoutParams(parentParams);
		this.scrollView.setFillViewport(true);
		this.scrollView.setBackgroundDrawable(this.backgroundDrawable);
		this.scrollView.addView(contentLayout);
		
		return this.scrollView;
	}

	/**
	 * Adds one product row per item-map entry, in the order of getItemKeys, which must hold at
	 * least as many keys as the map has entries. Each row but the last is followed by the infoline
	 * divider, and the last by the orange one. With three items this gives row, line, row, line,
	 * row, orange line; an empty map gives an empty box.
	 */
	private View createInfoListPortrait() {
		LinearLayout layout = new LinearLayout(SdkUtils.getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		layoutParams.topMargin = CartoonImageLoader.spacing;
		layoutParams.leftMargin = 5;
		layoutParams.rightMargin = 5;
		
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(5, 0, 5, 0);
		layout.setBackgroundDrawable(this.infoBackground);

		Bitmap divider1 = CartoonImageLoader.getBitmap(SdkUtils.getContext(), "dmiap/smsimage/vertical/infoline.png");
		Bitmap divider2 = CartoonImageLoader.getBitmap(SdkUtils.getContext(), "dmiap/smsimage/vertical/infoorangeline.png");

		HashMap itemMap = orderInfo.getContent().getItemMap();
		ArrayList orderList = orderInfo.getContent().getItemKeys();
		int itemCount = itemMap.size();
		// Cleared so createDivider builds this list's divider from the infoline bitmap instead of
		// reusing a drawable from an earlier build.
		this.lineDrawable = null;
		
		for (int i = 0; i < itemCount; ++i) {
			layout.addView(createProductRow((ParsedResponse) itemMap.get(orderList.get(i))));
			if (i < itemCount - 1)
				layout.addView(createDivider(divider1));
			else if (i == itemCount - 1) {
				// Dropping the shared drawable here makes the final divider use divider2 rather
				// than the cached infoline drawable.
				if (this.lineDrawable != null)
					this.lineDrawable = null;
				layout.addView(createDivider(divider2));
			}
		}

		return layout;
	}

	/**
	 * Same steps and the same vertical-folder images as the portrait list, kept as a separate
	 * copy, so a change to one does not reach the other.
	 */
	private View createInfoListLandscape() {
		LinearLayout layout = new LinearLayout(SdkUtils.getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		layoutParams.topMargin = CartoonImageLoader.spacing;

		layoutParams.leftMargin = 5;
		layoutParams.rightMargin = 5;
		
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(5, 0, 5, 0);
		layout.setBackgroundDrawable(this.infoBackground);

		Bitmap divider1 = CartoonImageLoader.getBitmap(SdkUtils.getContext(), "dmiap/smsimage/vertical/infoline.png");
		Bitmap divider2 = CartoonImageLoader.getBitmap(SdkUtils.getContext(), "dmiap/smsimage/vertical/infoorangeline.png");

		HashMap itemMap = orderInfo.getContent().getItemMap();
		ArrayList orderList = orderInfo.getContent().getItemKeys();
		int itemCount = itemMap.size();
		this.lineDrawable = null;
		
		for (int i = 0; i < itemCount; ++i) {
			layout.addView(createProductRow((ParsedResponse) itemMap.get(orderList.get(i))));
			if (i < itemCount - 1)
				layout.addView(createDivider(divider1));
			else if (i == itemCount - 1) {
				if (this.lineDrawable != null)
					this.lineDrawable = null;
				layout.addView(createDivider(divider2));
			}
		}

		return layout;
	}

	/**
	 * Only stores the order; it reaches the screen at the next show, which rebuilds the content.
	 */
	public void setOrderInfo(OrderContext orderContext) {
		this.orderInfo = orderContext;
	}

	public void showLogo() {
		progressBar.setVisibility(View.GONE);
		bannerImage.setVisibility(View.VISIBLE);
		bannerImage.setImageBitmap(logoBitmap);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Public, unlike the portrait builder, but it still expects orderInfo to be set and the
	 * drawables loaded, which show arranges.
	 */
	public View buildLandscapeContent() {
		contentLayout = new LinearLayout(SdkUtils.getContext());
		LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(contentParams);

		contentLayout.addView(buildTopBar(SdkUtils.getContext(), this.headerImage, this.closeListener));
		this.contentView = createInfoListLandscape();
		contentLayout.addView(this.contentView);
		contentLayout.addView(buildButtonRow(this.cancelButton,
				this.confirmButton, this.payListener, this.closeListener, this.cancelText,
				this.confirmText));
		
		String notice = this.orderInfo.getNotice();
		if ((notice != null) && (notice.trim().length() != 0))
			contentLayout.addView(createLinkRow(notice, this.orderInfo.getNoticeUrl()));
		
		contentLayout.addView(buildNoticeView(SdkUtils.getContext(), 0.0F));

		LayoutParams parentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.scrollView = new ScrollView(SdkUtils.getContext());
		this.scrollView.setLayoutParams(parentParams);
		this.scrollView.setFillViewport(true);
		this.scrollView.setBackgroundDrawable(this.backgroundDrawable);
		this.scrollView.addView(contentLayout);
		
		return this.scrollView;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void show() {
		loadDrawables();
		setContentView(buildContent());
		setCancelable(false);
		super.show();
	}

	/**
	 * Field initializers run after the super constructor and before the rest of the constructor
	 * body, so these listeners exist before show passes them to the layout builders.
	 */
	public View.OnKeyListener keyListener = new ClearOnKeyListener(this);

	private View.OnClickListener closeListener = new CancelClickListener(this);
	private View.OnClickListener payListener = new PayClickListener(this);

}
