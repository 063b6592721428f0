/*
 * Serves the result dialog's main button with two behaviours chosen by its current label. With the
 * rebuy label, it dismisses the dialog and posts the pay context to the primary handler with what
 * 0 and arg1 0. With any other label, it stores the result on the pay context and posts it to the
 * secondary handler with what 5. Both paths first check that the host activity is not finishing.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

class RebuyClickListener implements View.OnClickListener {
    final ResultDialog dialog;

    RebuyClickListener(ResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Message msg;
        // The branch depends on the exact displayed text, spaces included, so changing the button
        // label switches to the result-delivery path.
        if (this.dialog.confirmButton.getText().equals("重 新 购 买")) {
            if (((Activity) SdkUtils.getContext()).isFinishing()) {
                SdkLog.logError("resultDialog", "Activity is finished!");
                return;
            }
            this.dialog.dismiss();
            msg = this.dialog.primaryHandler.obtainMessage();
            msg.what = 0;
            msg.obj = this.dialog.payContext;
            msg.arg1 = 0;
            msg.sendToTarget();
        } else if (((Activity) SdkUtils.getContext()).isFinishing()) {
            SdkLog.logError("resultDialog", "Activity is finished!");
        } else {
            this.dialog.dismiss();
            // The result is stored on the pay context before posting, so the handler reading msg.obj
            // sees it.
            this.dialog.payContext.setResultCode(this.dialog.resultCode);
            this.dialog.payContext.setReturnObject(this.dialog.returnObject);
            msg = this.dialog.secondaryHandler.obtainMessage();
            msg.what = 5;
            msg.obj = this.dialog.payContext;
            msg.sendToTarget();
        }
    }
}
