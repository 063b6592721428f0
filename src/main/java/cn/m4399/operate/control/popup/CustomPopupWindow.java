/*
 * Shows a given view as its own floating window through the WindowManager, at an absolute position
 * over a parent window token. show builds layout params from the stored size, flags and animation
 * and adds the view; update recomputes flags and animation and pushes changes only when something
 * differs. The PopWindowHost callbacks map expand and collapse to focusability changes followed by
 * update, and dismiss removes the window and cancels the content view's pending hide.
 */
package cn.m4399.operate.control.popup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.m4399.operate.ui.widget.PopWindowHost;
import cn.m4399.operate.ui.widget.SDKPopContentView;

/**
 * A popup window that can be used to display an arbitrary view. The popup
 * window is a floating container that appears on top of the current activity.
 */
public class CustomPopupWindow implements PopWindowHost {

	private Context mContext;
	/**
	 * Taken from the content view's application context, whether in the constructor or in
	 * setContentView.
	 */
	private WindowManager windowManager;

	private boolean showing;
	private boolean animate;

	private View popupView;
	private View contentView;
	private boolean focusable;
	private boolean touchable = true;
	private boolean ignoreCheekPress = false;
	private boolean clipToScreen = true;
	private boolean layoutInsetDecor = false;
	/**
	 * A sub panel window, which must be tied to a parent window through the token passed to show.
	 */
	private int windowType = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
	private boolean notTouchModal = false;
	private boolean watchOutside;
	/**
	 * -1 means no explicit style, so getAnimationStyle decides from animate.
	 */
	private int animationStyle = -1;
	private int width;
	private int height;
	/**
	 * Only negative values take effect, replacing the computed width or height in show and update.
	 */
	private int widthSetting;
	private int heightSetting;
	/**
	 * Each show starts from these sizes given to the constructor.
	 */
	private int initWidth;
	private int initHeight;

	private boolean layoutInScreen;

	public CustomPopupWindow(View contentView, int width, int height, boolean focusable) {
		if (contentView != null) {
			mContext = contentView.getContext();
			windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
		}
		setContentView(contentView);
		this.initWidth = width;
		this.initHeight = height;
		setFocusable(focusable);
	}

	public CustomPopupWindow(View view, int width, int height) {
		this(view, width, height, false);
	}

	public void setContentView(View contentView) {
		// The content cannot be swapped while the window is on screen.
		if (isShowing()) {
			return;
		}

		this.contentView = contentView;

		if (mContext == null && this.contentView != null) {
			mContext = this.contentView.getContext();
		}

		if (windowManager == null && this.contentView != null) {
			windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
		}
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Ignored if already showing or if there is no content. Gravity 0 means top-left, so x and y
	 * are pixel offsets from the parent's top-left corner.
	 */
	public void show(IBinder parent, int gravity, int x, int y) {
		if (isShowing() || null == contentView) {
			return;
		}

		showing = true;
		// With no explicit animation style, animate false makes getAnimationStyle return 0, so the
		// window appears without animation.
		animate = false;

		final WindowManager.LayoutParams p = createLayoutParams(parent);
		p.windowAnimations = getAnimationStyle();

		prepareContent(p);

		p.gravity = gravity == 0 ? Gravity.TOP | Gravity.LEFT : gravity;
		p.x = x;
		p.y = y;

		if (heightSetting < 0) this.height = p.height = heightSetting;

		if (widthSetting < 0) this.width = p.width = widthSetting;

		addPopupView(p);
	}

	private void addPopupView(WindowManager.LayoutParams p) {
		windowManager.addView(popupView, p);
	}

	private void prepareContent(WindowManager.LayoutParams p) {

		// Throws rather than add a window when the content, context or window manager is missing.
		if (contentView == null || mContext == null || windowManager == null) {
			throw new IllegalStateException(
					"You must specify a valid content view by "
							+ "calling setContentView() before attempting to show the popup.");
		}

		// The content view itself becomes the window's root view; there is no wrapper.
		popupView = contentView;
	}

	private WindowManager.LayoutParams createLayoutParams(IBinder token) {
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();

		p.gravity = Gravity.LEFT | Gravity.TOP;
		p.width = this.width = initWidth;
		p.height = this.height = initHeight;
		p.format = PixelFormat.TRANSLUCENT;
		p.flags = buildFlags(p.flags);
		p.type = windowType;
		p.token = token;
		p.setTitle("PopupWindow:" + Integer.toHexString(hashCode()));

		return p;
	}

	private int buildFlags(int flags) {
		// These six flags are cleared and then set again from the fields. NOT_TOUCH_MODAL,
		// LAYOUT_NO_LIMITS, LAYOUT_INSET_DECOR and LAYOUT_IN_SCREEN are only added here, so once
		// set they stay. With the default fields, the only flag this adds is NOT_FOCUSABLE.
		flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		if (notTouchModal) {
			flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		}
		if (!focusable) {
			flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		if (!touchable) {
			flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}
		if (ignoreCheekPress) {
			flags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
		}
		if (!clipToScreen) {
			flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		}
		if (watchOutside) {
			flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		}
		if (layoutInsetDecor) {
			flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		}
		if (layoutInScreen) {
			flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		}

		return flags;
	}

	private int getAnimationStyle() {
		if (animationStyle == -1) {
			return animate ? android.R.anim.fade_in : 0;
		}
		return animationStyle;
	}

	public void dismiss() {
		if (isShowing() && popupView != null) {
			showing = false;
			try {
				// The finally block resets the view reference and cancels the content's pending
				// hide even if removing the window throws; the content view must be an
				// SDKPopContentView for that cast.
				windowManager.removeViewImmediate(popupView);
			} finally {
				if (popupView != contentView && popupView instanceof ViewGroup) {
					((ViewGroup) popupView).removeView(contentView);
				}
				popupView = null;
				((SDKPopContentView) contentView).cancelHide();
			}
		}
	}

	/**
	 * Rebuilds only the animation and flags, and calls the window manager only if either one
	 * changed.
	 */
	public void update() {
		if (!isShowing() || null == contentView) {
			return;
		}

		final WindowManager.LayoutParams p = (WindowManager.LayoutParams) popupView
				.getLayoutParams();

		boolean update = false;

		final int newAnim = getAnimationStyle();
		if (newAnim != p.windowAnimations) {
			p.windowAnimations = newAnim;
			update = true;
		}

		final int newFlags = buildFlags(p.flags);
		if (newFlags != p.flags) {
			p.flags = newFlags;
			update = true;
		}

		if (update) {
			windowManager.updateViewLayout(popupView, p);
		}

	}

	public void update(int x, int y, int width, int height) {
		update(x, y, width, height, false);
	}

	/**
	 * A width or height of -1 keeps the current value, and force pushes the layout even when
	 * nothing changed. Sizes are stored even while hidden, but layout params are only touched
	 * while showing.
	 */
	public void update(int x, int y, int width, int height, boolean force) {
		if (width != -1) {
			this.width = width;
		}

		if (height != -1) {
			this.height = height;
		}

		if (!isShowing() || null == contentView) {
			return;
		}

		WindowManager.LayoutParams p = (WindowManager.LayoutParams) popupView
				.getLayoutParams();

		boolean update = force;

		int newWidth = this.widthSetting < 0 ? this.widthSetting : this.width;

		if (width != -1 && p.width != newWidth) {
			this.width = newWidth;
			p.width = newWidth;
			update = true;
		}

		int newHeight = this.heightSetting < 0 ? this.heightSetting : this.height;

		if (height != -1 && p.height != newHeight) {
			this.height = newHeight;
			p.height = newHeight;
			update = true;
		}

		if (p.x != x) {
			p.x = x;
			update = true;
		}
		if (p.y != y) {
			p.y = y;
			update = true;
		}

		final int newAnim = getAnimationStyle();
		if (newAnim != p.windowAnimations) {
			p.windowAnimations = newAnim;
			update = true;
		}

		final int newFlags = buildFlags(p.flags);
		if (newFlags != p.flags) {
			p.flags = newFlags;
			update = true;
		}


		if (update) {
			windowManager.updateViewLayout(popupView, p);
		}
	}

	/**
	 * Host callbacks: expand makes the window focusable, collapse makes it not focusable, and the
	 * others just re-apply flags and animation.
	 */
	@Override
	public void updateLayout(int x, int y, int width, int height) {
		update(x, y, width, height);
	}

	@Override
	public void onCollapse() {
		setFocusable(false);
		update();
	}

	@Override
	public void onExpand() {
		setFocusable(true);
		update();
	}

	@Override
	public void onLayoutChanged() {
		update();
	}

	@Override
	public void onRefresh() {
		update();
	}
}
