/*
 * Sends a payment SMS through the platform SmsManager and waits before asking the server for the
 * result. onSmsResult registers a receiver for the sent broadcast, shows a progress dialog and
 * texts the order message to the number in the server reply. The receiver passes the send status
 * to a Handler on the thread that built this object. On success a Timer waits 3 seconds and then
 * posts a second message, which hides the dialog and calls inquirePayResult. On failure the dialog
 * closes with an error toast.
 */
package cn.m4399.recharge.a.b.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.widget.Toast;

import cn.m4399.recharge.pay.flow.PayFlow;
import cn.m4399.recharge.pay.flow.SmsPayFlow;
import cn.m4399.recharge.ui.widget.MessageToast;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SmsPay extends SmsPayFlow {
	private MyProgressDialog progressDialog;
	private PendingIntent sentIntent;
	private BroadcastReceiver sentReceiver;

	public SmsPay(FragmentActivity activity, int channelId) {
		super(activity, channelId);
	}

	@Override
	protected void onSmsResult(JSONObject resultJo) {
		// The receiver is registered before sending so the sent broadcast cannot arrive unheard.
		registerSentReceiver();

		SmsManager smsManager = SmsManager.getDefault();
		progressDialog = MyProgressDialog.create(activity,
				RStringStr("m4399_rec_on_recharging"));
		progressDialog.showDialog();

		try {
			smsManager.sendTextMessage(resultJo.optString("phone_num"), null,
					resultJo.optString("order_msg"), sentIntent, null);
		} catch (Exception e) {
			// The dialog and the receiver are undone here because no sent broadcast will follow a
			// send that threw.
			progressDialog.hideDialog();
			unregisterSentReceiver();
			Toast.makeText(activity,
					RStringStr("m4399_rec_result_send_sms_failed"),
					Toast.LENGTH_SHORT).show();

			FtnnLog.w("SmsPayImpl",
					"An error occured when send sms, maybe system intercept it: "
							+ e.getMessage());
		}
	}

	private void registerSentReceiver() {
		// The action must match the IntentFilter below, or the receiver never hears about this
		// send.
		sentIntent = PendingIntent.getBroadcast(activity, 0, new Intent("SENT_SMS_ACTION"), 0);

		sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int status;

				// Both branches keep getResultCode. RESULT_OK passes through, and any other value
				// is the send error code reported for the message.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					status = Activity.RESULT_OK;
					break;
				default:
					status = getResultCode();
					break;
				}

				// Message what 1 carries the status in arg1, and the Handler reads it from there.
				mHandler.obtainMessage(1, status, 0).sendToTarget();
			}
		};
		IntentFilter intentFilter = new IntentFilter("SENT_SMS_ACTION");
		activity.registerReceiver(sentReceiver, intentFilter);
	}

	private void unregisterSentReceiver() {
		// Guards the case where the receiver was never made, since onSmsResult is the only place
		// that creates it.
		if (sentReceiver != null) {
			activity.unregisterReceiver(sentReceiver);
		}
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			// what 1 is the send status from the receiver, and what 2 is the end of the 3-second
			// wait.
			switch (msg.what) {
			case 1:
				unregisterSentReceiver();
				// Only a successful send starts the wait. Any error code closes the dialog without
				// asking the server.
				if (msg.arg1 == Activity.RESULT_OK) {
					timeoutTimer = new Timer();
					timeoutTimer.schedule(timeoutTask, 3 * 1000);
				} else {
					progressDialog.hideDialog();
					MessageToast.show(activity,
							RStringStr("m4399_rec_sms_send_error"), 2000);
				}
				break;
			case 2:
				progressDialog.hideDialog();
				inquirePayResult();
				break;
			default:
				break;
			}

			// Returning false lets Handler fall through to its own handleMessage, which does
			// nothing on a plain Handler.
			return false;
		}
	});

	private TimerTask timeoutTask = new TimerTask() {
		@Override
		public void run() {
			// This runs on the Timer's thread, so it posts to mHandler instead of touching the
			// dialog. It then cancels the Timer to end that thread.
			mHandler.sendEmptyMessage(2);
			timeoutTimer.cancel();
		}
	};

	// Made when the SMS is sent and ended once its task has run.
	private Timer timeoutTimer;

	public static class SmsPayFactory implements PayFlowFactory {

		@Override
		public PayFlow create(FragmentActivity activity, int channelId) {
			return new SmsPay(activity, channelId);
		}

	}
}
