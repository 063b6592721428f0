package cn.m4399.recharge.pay.flow;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.model.callback.FragmentSwitcher;
import cn.m4399.recharge.model.callback.PayResultListener;
import cn.m4399.recharge.a.checker.InputChecker;
import cn.m4399.recharge.paycore.AppEnvironment;
import cn.m4399.recharge.paycore.HistoryStore;
import cn.m4399.recharge.paycore.PayTypeVector;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.MessageDialog;
import cn.m4399.recharge.ui.widget.MessageToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Flows of all payment types.
 */
public abstract class PayFlow {

	/**
	 * To distinguish the way of delivering pay result.
	 */
	public enum DisplayMode {
		SHOW, // Replace the current pages with the result.
		ADD // Add the result upon the current page.
	}

	/**
	 * Factory used to create an instance of payment implement.
	 */
	public interface PayFlowFactory {
		PayFlow create(FragmentActivity activity, int channelId);
	}

	/**
	 * Payment channel.
	 */
	protected PayTypeItem channel;
	/**
	 * Payment order.
	 */
	protected Order payInfo;
	/**
	 * Activity context
	 */
	protected FragmentActivity activity;
	/**
	 * If more than one fragment is used, use this to switch between them.
	 */
	protected FragmentSwitcher fragmentSwitcher;
	/**
	 * Id of the selected pay channel.
	 */
	protected int channelId;
	/**
	 * The id of order. When getResult, need.
	 */
	protected String orderId;

	/**
	 * Checks the input before paying.
	 */
	protected InputChecker inputChecker;

	/**
	 * The channel is looked up once here from its id; channelId and channel always describe
	 * the same pay channel.
	 */
	public PayFlow(FragmentActivity activity, int channelId) {
		this.activity = activity;
		this.channelId = channelId;
		this.channel = PayTypeVector.getById(channelId);
	}

	/**
	 * Check the amount when user input.
	 */
	public boolean isSumInputValid(String money) {
		// Requires inputChecker to be set by the subclass constructor before this is called.
		return inputChecker.checkAmount(activity, channel.info.handMoney, money);
	}

	/**
	 * Check the order before paying.
	 */
	protected boolean doPay() {
		return inputChecker.checkOrder(activity, payInfo, channelId);
	}

	/**
	 * Pop up a dialog to show the maintenance announcement.
	 */
	private void showMtDialog(String msg) {
		String title = String.format(FtnnRes
				.RStringStr("m4399_rec_mt_title"),
				FtnnRes.RStringStr("m4399_rec_mt_channel"));
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.show();
	}

	/**
	 * Pay the order
	 * 
	 * @return false if the payment may go on
	 */
	public boolean beginPay(Order order, FragmentSwitcher switcher) {
		// Inverted sense: true means stop here and keep the pay screen, false means the check
		// passed and a subclass may send the request.
		boolean shouldKeepPayActivity = true;
		// Works on a copy so later edits by the flow never change the caller's order.
		payInfo = order.copy();
		fragmentSwitcher = switcher;

		// Under maintenance the check is skipped entirely and the dialog is the only outcome; the
		// method still returns true.
		if (channel.isShutDown()) {
			showMtDialog(channel.info.shutdownNotice);
		} else {
			if (doPay()) {
				shouldKeepPayActivity = false;
			}
		}

		return shouldKeepPayActivity;
	}

	/**
	 * To share params builder between different pay types.
	 */
	protected RequestParams buildParams(String payType, Order order) {
		RequestParams params = new RequestParams();
		params.put("pay_type", payType);
		params.put("uid", order.getUid());
		params.put("uname", order.getUname());
		params.put("token", order.getToken());
		params.put("server", order.getServer());
		params.put("game_union", RechargeSettings.getSettings().getGameUnion());
		params.put("game_name", RechargeSettings.getSettings().getGameName());

		params.put("mark", order.getMark());
		params.put("pay_money", order.getMoney());
		params.put("jelock", "1");
		params.put("subject", order.getSubject());
		// sign string
		params.put("sdk_sign", order.encode(payType));

		// pay phone number
		params.put("phone", AppEnvironment.getTelNum());
		params.put("device", AppEnvironment.getInstance().getJsonWithNetwork());

		return params;
	}

	/**
	 * Show order error.
	 */
	public void showOrderError(String error) {
		String orderError = FtnnRes
				.RStringStr("m4399_rec_result_order_error");
		// The resource text is used as a format only when there is an error to insert; with a null
		// or empty error it is shown as is.
		if (!StringUtils.isEmpty(error)) {
			orderError = String.format(orderError, error);
		}
		// Shown for 2000 milliseconds.
		MessageToast.show(activity, orderError, 2000);
	}

	/**
	 * Deliver the pay result: record it, show it the given way and notify
	 * the listener.
	 */
	public void deliverResult(PayResult result, DisplayMode displayMode) {

		// Set before anything else, for every delivered result, success or failure.
		HistoryStore.setFirstRun(true);

		// Recording comes before the UI and the listener, so the history is updated even if a
		// later step throws.
		saveResult(result);

		switch (displayMode) {
		case SHOW:
			showResultFragment(result);
			break;
		case ADD:
			addResultFragment(result);
			break;
		}

		// The listener is called after the fragment is shown or added, and is read from a static
		// field, so it must be set before any payment.
		notifyListener(result);
	}

	/**
	 * Notify listener of the pay result.
	 * 
	 * @param result
	 */
	private void notifyListener(PayResult result) {
		// Processing counts as success for the listener, the same rule saveResult uses.
		boolean status = result.isSuccessOrProcessing();
		RechargeCenter.sOnPayFinishedListener.onPayFinished(status,
				result.getCode(), result.getMsg());
	}

	/**
	 * Replace all the dialog fragment with pay result fragment.
	 */
	private void showResultFragment(PayResult result) {
		Bundle ext = new Bundle();
		ext.putParcelable("pay_result", result);
		PayResultFragment fragment = new PayResultFragment();
		fragment.setArguments(ext);
		fragmentSwitcher.openFragment(fragment, channelId);
	}

	/**
	 * Add pay result fragment upon current dialog fragment.
	 */
	private void addResultFragment(PayResult result) {
		Bundle ext = new Bundle();
		ext.putParcelable("pay_result", result);
		PayResultFragment fragment = new PayResultFragment();
		fragment.setArguments(ext);
		fragmentSwitcher.openFragmentWhenReady(fragment, channelId);
	}

	/**
	 * Record the pay type of a successful or processing payment.
	 * 
	 * @param result
	 */
	public void saveResult(PayResult result) {

		// Failed payments leave the history untouched; each success or processing result adds one
		// to the count.
		if (result.isSuccessOrProcessing()) {
			HistoryStore.setType(result.getId());
			HistoryStore.incrementTimes();
		}

	}

	/**
	 * Show sms pay timer. Bundle params: <br/>
	 * 1. porder.
	 */
	public void showSmsTimer() {
		Bundle ext = new Bundle();
		// orderId must already be set by the pay request; if it is still null the timer gets a
		// null porder.
		ext.putString("porder", orderId);
		SmsTimerFragment fragment = new SmsTimerFragment();
		fragment.setArguments(ext);
		fragment.setResultListener(new PayResultListener() {
			@Override
			public void onPayResult(PayResult result) {
				// A result from the timer replaces the pages rather than stacking on the timer.
				deliverResult(result, PayFlow.DisplayMode.SHOW);
			}
		});

		// add sms pay timer fragment upon current page.
		fragmentSwitcher.openFragmentWhenReady(fragment, channelId);
	}

	/**
	 * Get message for code.
	 * 
	 * @param code
	 * @return
	 */
	public String getResultMessage(int code) {
		return PayResult.getMessage(activity, code);
	}

	/**
	 * Simplify call of get string resource.
	 * @param name
	 * @return
	 */
	public static String RStringStr(String name) {
		return FtnnRes.RStringStr(name);
	}

}
