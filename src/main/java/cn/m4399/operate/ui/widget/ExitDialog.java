/*
 * Shows a non-cancelable error dialog with a result code and message and one "quit" button.
 * Pressing that button dismisses the dialog and, about 100 ms later, ends the process through a
 * handler message.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.m4399.recharge.utils.common.FtnnRes;

public class ExitDialog extends BaseDialog {

	public ExitDialog(Context context, int code, String msg) {
		super(context);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		// No right listener and one button text, so bindButtons shows only the left button and
		// wires this listener.
		applyParamsWithListeners(buildParams(code, msg), null, new LeftButtonListener() {
			
			@Override
			public void onLeftClick() {
				dismiss();
				// The mHandler field initializer has already run before this constructor body, so
				// the handler exists when this delayed message is posted.
				mHandler.sendEmptyMessageDelayed(1, 100);
			}
		});
	}
	
	/**
	 * 拼装对话框参数
	 */
	private DialogParams buildParams(int code, String msg) {
		DialogParams params = new DialogParams();
		params.title = getString("m4399_ope_check_error");
		params.buttonTexts = new String[]{getString("m4399_ope_update_quit_game")};
		params.iconResId = FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo");
		// Joins the two formatted string resources with a newline, giving the code on the first
		// line and msg on the second.
		params.message = new StringBuilder(String.format(getString("m4399_ope_result_code"), code)).append("\n")
		.append(String.format(getString("m4399_ope_result_msg"), msg)).toString();
		return params;
	}

	/**
	 * 读取字符串资源
	 */
	private String getString(String resourceName) {
		return FtnnRes.RStringStr(resourceName);
	}
	
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Only message code 1, posted by the quit button, terminates the process.
			if (msg.what == 1) {
				System.exit(0);
			}
			return false;
		}
	});
	
	@Override
	public void onBackPressed() {
	}
}
