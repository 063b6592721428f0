/*
 * Shows the assistant's pop items in a PopupWindow placed next to the floating logo. The host
 * reports the logo's position through getPanelPosition and onMoved, and openPanel places the
 * window from that stored position and the chosen direction. closing tells dismisses made by code,
 * which stay silent, apart from outside-touch dismisses, which fire OnCollapseListener.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.SdkEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel of the floating assistant: a row (or column) of the pop items, shown beside the logo.
 */
public class AssistantFloatView {
	private final Activity activity;
	private final LinearLayout panel;
	private final PopupWindow window;
	private OnCollapseListener collapseListener;
	private OnPositionRestoreListener restoreListener;
	private int logoX, logoY;
	private boolean closing;

	public AssistantFloatView(Activity activity) {
		this.activity = activity;
		List<RelativeLayout> items = new ArrayList<RelativeLayout>();
		PopWindowManager.getInstance().fillPopItems(activity, items);
		panel = new LinearLayout(activity);
		for (RelativeLayout item : items) {
			panel.addView(item);
		}
		window = new PopupWindow(panel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (!closing && collapseListener != null) {
					collapseListener.onCollapse();
				}
			}
		});
	}

	private int logoSize() {
		// The logo size is taken as the average item width in a horizontal layout; with no items
		// it is 0, so nothing is divided by zero.
		return panel.getChildCount() == 0 ? 0 : panelSize(true) / panel.getChildCount();
	}

	private int panelSize(boolean horizontal) {
		// Measuring changes the panel's orientation as a side effect, so the last call decides how
		// the panel is laid out when shown.
		panel.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		panel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return horizontal ? panel.getMeasuredWidth() : panel.getMeasuredHeight();
	}

	/** Where the logo must move so the panel fits on screen beside it, or null if it fits already. */
	public PointF getPanelPosition(SDKPopContentView.Direction direction, int x, int y) {
		logoX = x;
		logoY = y;
		boolean horizontal = direction == SDKPopContentView.Direction.LEFT || direction == SDKPopContentView.Direction.RIGHT;
		int logo = logoSize();
		// Space needed along the axis is the panel plus the logo itself.
		int size = panelSize(horizontal) + logo;
		int screen = horizontal ? SdkEnvironment.getInstance().getDeviceInfo().getWidth()
				: SdkEnvironment.getInstance().getDeviceInfo().getHeight();
		int at = horizontal ? x : y;
		boolean fromEnd = direction == SDKPopContentView.Direction.RIGHT || direction == SDKPopContentView.Direction.BOTTOM;
		// For LEFT on a 1080-wide screen with a 400 panel and a 100 logo, size is 500 and x 700
		// becomes min(700, 580) = 580; for RIGHT the logo must sit at least size - logo = 400 from
		// the left edge.
		int moved = fromEnd ? Math.max(at, size - logo) : Math.min(at, Math.max(0, screen - size));
		// An unchanged coordinate means the panel already fits.
		if (moved == at) {
			return null;
		}
		if (horizontal) {
			logoX = moved;
		} else {
			logoY = moved;
		}
		return new PointF(logoX, logoY);
	}

	public void openPanel(SDKPopContentView.Direction direction) {
		if (activity.isFinishing()) {
			return;
		}
		boolean horizontal = direction == SDKPopContentView.Direction.LEFT || direction == SDKPopContentView.Direction.RIGHT;
		// logoSize runs first because it switches to horizontal; panelSize then sets the
		// orientation this direction needs before the window is shown.
		int logo = logoSize();
		int size = panelSize(horizontal);
		int x = logoX, y = logoY;
		switch (direction) {
			case LEFT: x = logoX + logo; break;
			case RIGHT: x = logoX - size; break;
			case TOP: y = logoY + logo; break;
			// BOTTOM, the remaining value, puts the panel above the logo by its full height.
			default: y = logoY - size; break;
		}
		// Cleared so that a later outside-touch dismiss reports a collapse.
		closing = false;
		window.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
	}

	private void closePanel() {
		closing = true;
		if (window.isShowing()) {
			window.dismiss();
		}
	}

	public void onPanelOpening() {
		closePanel();
	}

	public void onPanelClosed() {
		closePanel();
		if (restoreListener != null) {
			restoreListener.onRestore();
		}
	}

	public void onDragStart() {
		closePanel();
	}

	public void onMoved(int x, int y) {
		// Only stored; an open window is not moved, and the next openPanel uses these values.
		logoX = x;
		logoY = y;
	}

	public void onHide() {
		closePanel();
	}

	public void setOnCollapseListener(OnCollapseListener listener) {
		collapseListener = listener;
	}

	public void setOnPositionRestoreListener(OnPositionRestoreListener listener) {
		restoreListener = listener;
	}
}
