/*
 * Shows the signed-in user's nickname, username, account-type icon, avatar and a coin balance bar,
 * and offers a switch-user button. The constructor inflates the layout into this view and caches
 * each child. Callers then push values through the setters or start a balance inquiry, and receive
 * switch-user clicks through an optional listener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 用户基本信息，包括昵称显示，切换用户。
 * 
 */
public class UserInfoView extends LinearLayout {
	/** 头像照片 */
	private ImageView avatarView;
	/** 昵称文本内容 */
	private TextView nicknameView;
	/** 用户名 */
	private TextView usernameView;
	/** 用户登录类型，例如 QQ、新浪微博等 */
	private ImageView accountTypeView;
	/** 游币询价标签 */
	private InquiryBar inquiryBar;
	/** 切换用户事件监听 */
	private OnSwitchUserListener switchUserListener;

	public UserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		avatarView = null;
		nicknameView = null;
		usernameView = null;
		accountTypeView = null;
		inquiryBar = null;
		init(context);
	}

	private void init(Context context) {
		View contentView = LayoutInflater.from(context).inflate(
				FtnnRes.RLayout("m4399_ope_view_user_info"), this);
		avatarView = (ImageView) contentView
				.findViewById(FtnnRes.RId("userinfo_avatar"));
		nicknameView = (TextView) contentView
				.findViewById(FtnnRes.RId("userinfo_nickname"));
		usernameView = (TextView) contentView
				.findViewById(FtnnRes.RId("userinfo_username"));
		Button switchUserBtn = (Button) contentView
				.findViewById(FtnnRes.RId("userinfo_switch_user"));
		accountTypeView = (ImageView) contentView
				.findViewById(FtnnRes.RId("userinfo_account_type"));
		inquiryBar = (InquiryBar) contentView.findViewById(FtnnRes.RId("inquiry_bar"));
		switchUserBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click with no listener set does nothing, so the listener may be set at any
				// time.
				if (null != switchUserListener) {
					switchUserListener.onSwitchUser();
				}
			}
		});
	}

	/**
	 * 设置昵称，显示到界面上。
	 * 
	 * @param nickname
	 *            用户有涵义的昵称
	 */
	public void setNickname(String nickname) {
		if (nicknameView != null) {
			nicknameView.setText(nickname);
		}
	}

	/**
	 * Sets the prefix and suffix labels before the bar starts its inquiry; the bar reports the
	 * result through the given listener.
	 */
	public void startInquiry(String uid, String token,
			String gameUnion, InquiryBar.OnInquiryFinishedListener listener) {
		if (inquiryBar != null) {
			// Skipped entirely when the layout has no inquiry bar view.
			inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
			inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));
			inquiryBar.startInquiry(uid, token, gameUnion, listener);
		}
	}

	/**
	 * Uses the same prefix and suffix labels as startInquiry, then shows the given balance without
	 * any inquiry.
	 */
	public void setYoubiBalance(String balance) {
		inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
		inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));
		if (inquiryBar != null) {
			inquiryBar.setYoubiBalance(balance);
		}
	}

	/**
	 * 设置用户名，显示到界面上。
	 * 
	 * @param username
	 *            用户名
	 */
	public void setUsername(String username) {
		if (usernameView != null) {
			// The username is shown after a label read from the string resources, not on its own.
			usernameView
					.setText(FtnnRes.RStringStr("m4399_ope_usercenter_username_label") + username);
		}
	}

	/**
	 * 获取用户头像组件。
	 * 
	 * @return 图片视图组件
	 */
	public ImageView getAvatar() {
		// Returned so callers can load the picture themselves; this class never sets an image on
		// it.
		return avatarView;
	}

	/**
	 * 设置切换用户动作监听。
	 * 
	 * @param listener
	 *            切换用户动作监听
	 */
	public void setSwitchUserListener(OnSwitchUserListener listener) {
		switchUserListener = listener;
	}

	/**
	 * 设置用户登录类型。
	 * 
	 * @param accountType
	 *            用户登录类型
	 */
	public void setAccountType(String accountType) {
		// Exact, case-sensitive matches: "4399" hides both the username and the type icon; any
		// other value shows them, with the qq or weibo icon for those two values and the unknown
		// icon for everything else.
		if (accountType.equals("4399")) {
			usernameView.setVisibility(View.GONE);
			accountTypeView.setVisibility(View.GONE);
		} else {
			usernameView.setVisibility(View.VISIBLE);
			accountTypeView.setVisibility(View.VISIBLE);
			if (accountType.equals("qq")) {
				accountTypeView.setImageResource(FtnnRes
						.RDrawable("m4399_ope_account_type_qq"));
			} else if (accountType.equals("weibo")) {
				accountTypeView.setImageResource(FtnnRes
						.RDrawable("m4399_ope_account_type_sina_weibo"));
			} else {
				accountTypeView.setImageResource(FtnnRes
						.RDrawable("m4399_ope_account_type_unknow"));
			}
		}
	}

	/**
	 * 切换用户动作监听。
	 * 
	 * 
	 */
	public interface OnSwitchUserListener {
		public void onSwitchUser();
	}
}
