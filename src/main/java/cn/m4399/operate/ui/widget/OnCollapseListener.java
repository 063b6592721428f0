/*
 * Callback fired when AssistantFloatView's panel is dismissed by an outside touch.
 */
package cn.m4399.operate.ui.widget;

public interface OnCollapseListener {
	void onCollapse();
}
