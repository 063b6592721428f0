/*
 * Closes the result dialog when its confirm button is clicked and hands the payment result back
 * through a message. If the host activity is finishing, it only logs. Otherwise it dismisses the
 * dialog and the progress indicator, stores the result code and return object on the pay context,
 * and posts that context to the secondary handler with what 5.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

class ConfirmClickListener implements View.OnClickListener {
    final ResultDialog dialog;

    ConfirmClickListener(ResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // SdkUtils.getContext() must be an Activity here, or the cast throws.
        if (((Activity) SdkUtils.getContext()).isFinishing()) {
            SdkLog.logError("ResultDialog", "Activity is finished!");
            return;
        }
        this.dialog.dismiss();
        DialogManager.getInstance().hideProgress();
        // The pay context is filled before the message is sent, because the receiver reads it from
        // msg.obj.
        this.dialog.payContext.setResultCode(this.dialog.resultCode);
        this.dialog.payContext.setReturnObject(this.dialog.returnObject);
        Message msg = this.dialog.secondaryHandler.obtainMessage();
        msg.what = 5;
        msg.obj = this.dialog.payContext;
        msg.sendToTarget();
    }
}
