/*
 * Shows the new-version prompt with a title and action label chosen by whether the package is
 * already downloaded, plus release date and size details. showUpdate only builds the content, and
 * showForced or showOptional then display it, the forced form hiding the left button and blocking
 * cancel. For compulsory updates each back press shows a hint and schedules exitTask, which ends
 * the process if a second press lands within two seconds.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

public class UpdateDialog extends BaseDialog {

	private GameUpgradeInfo updateInfo;

	private int forceBackCount = 0;

	public UpdateDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	private void buildUpdateView(GameUpgradeInfo upgradeInfo) {
		this.updateInfo = upgradeInfo;

		// 设置dialog数据
		DialogParams dialogParams = new DialogParams();

		String title;
		String update;
		// A package already on the device switches to the install title and button label.
		if (upgradeInfo.isHaveLocalApk()) {
			title = "m4399_ope_dialog_install_title";
			update = "m4399_ope_install_now";
		} else {
			title = "m4399_ope_dialog_update_title";
			update = "m4399_ope_update_now";
		}

		dialogParams.title = String.format(FtnnRes.RStringStr(title), upgradeInfo.getVersion());
		dialogParams.message = upgradeInfo.getUpdateInfo();
		String update_now = FtnnRes.RStringStr(update);

		String btn_cancel = FtnnRes.RStringStr("m4399_ope_action_next_time");

		dialogParams.buttonTexts = new String[] { btn_cancel, update_now };

		applyParams(dialogParams);
		LinearLayout parent = (LinearLayout) contentView.findViewById(FtnnRes.RId("dialog_content"));
		int resId = FtnnRes.RLayout("m4399_ope_dialog_update_content");
		View view = LayoutInflater.from(mContext).inflate(resId, null);
		parent.addView(view);
		fillContent(view, upgradeInfo);
	}

 	private void fillContent(View view, GameUpgradeInfo upgradeInfo) {
		
 		TextView time = (TextView) view.findViewById(FtnnRes.RId("m4399_ope_dialog_update_time"));
		TextView size = (TextView) view.findViewById(FtnnRes.RId("dialog_content_size"));
		TextView size_original = (TextView) view.findViewById(FtnnRes.RId("dialog_content_size_original"));
		
		time.setText(String.format(FtnnRes.RStringStr("m4399_ope_dialog_update_time"), upgradeInfo.getReleaseDate()));

		boolean isPatch = upgradeInfo.isPatch();
		// Sizes arrive as megabyte strings, and for a patch the patch's own size is the one shown.
		float actualSize = Float.valueOf(isPatch ? upgradeInfo.getPatchSize() : upgradeInfo.getApkSize());
		if (isPatch && !upgradeInfo.isHaveLocalApk()) {
			float oldSize = Float.valueOf(upgradeInfo.getApkSize());
			CharSequence oldSizeString = String.format("(%.1fM)", oldSize);
			SpannableString original = new SpannableString(oldSizeString);
			// Starts at 1 and ends one short so the parentheses stay unstruck: "(45.3M)" has
			// length 7, so indices 1 to 6 cover "45.3M".
			original.setSpan(new StrikethroughSpan(), 1, oldSizeString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			size_original.setText(original);
		}
		String sizeText = upgradeInfo.isHaveLocalApk() ? "%.1fM(下载完成)" : "%.1fM";
		size.setText(String.format(sizeText, actualSize));
	}

	public void showUpdate(GameUpgradeInfo upgradeInfo) {
		buildUpdateView(upgradeInfo);

	}

	public void showForced() {
		leftButton.setVisibility(View.GONE);// 强制更新时须隐藏放弃按钮
		// 点击以外不能取消
		setCancelable(false);
		show();
	}

	public void showOptional() {
		leftButton.setVisibility(View.VISIBLE);
		show();
	}

	Handler mHandler = new Handler();

	/**
	 * Each run compares its own run count with the press count: one press gives 1 against 1, so
	 * nothing happens, while two presses within 2 s make the first run see 1 against 2 and exit.
	 */
	private Runnable exitTask = new Runnable() {
		private int count = 0;

		@Override
		public void run() {
			count++;
			// 强制返回2次退出程序
			if (forceBackCount != count) {
				System.exit(0);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// 对动态强制进行返回时的处理
		if (updateInfo != null && updateInfo.isCompel()) {
			String tips = FtnnRes.RStringStr("m4399_ope_update_force_hint");
			Toast.makeText(mContext, tips, Toast.LENGTH_SHORT).show();
			forceBackCount++;
			mHandler.postDelayed(exitTask, 2000);
		}
		super.onBackPressed();
	}

}
