/*
 * Navigation bar that inflates its layout into itself and keeps references to the title text view
 * and a right-hand view group. Only the title can be changed from outside, through setTitle.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 导航条
 * 
 */
public class NavigationBarView extends LinearLayout {
	
	LinearLayout rightViewGroup; // 右按钮组
	TextView titleView; // 标题
	
	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rightViewGroup = null;
		titleView = null;
		init(context);
	}
	
	private void init(Context context) {
		// Passing this as the root attaches the inflated views directly under this LinearLayout.
		View contentView = LayoutInflater.from(context).inflate(
				FtnnRes.RLayout("m4399_ope_view_navigation_bar"), this);
		rightViewGroup = (LinearLayout)contentView.findViewById(FtnnRes.RId("navigation_right_view_group"));
		titleView = (TextView)contentView.findViewById(FtnnRes.RId("navigation_title"));
	}
	
	
	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// Does nothing when the layout has no view with the title id.
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	
}
