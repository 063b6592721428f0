package cn.m4399.operate.ui.widget;

/**
 * The window that hosts the floating logo (SDKPopContentView).
 */
public interface PopWindowHost {
	/**
	 * Arguments are x, y, width and height, in that order.
	 */
	void updateLayout(int x, int y, int width, int height);

	void onLayoutChanged();

	void onRefresh();

	void onCollapse();

	void onExpand();
}
