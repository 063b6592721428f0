/*
 * A themed SMS hint dialog with cancel and pay buttons, whose listeners the caller supplies after
 * construction.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import cn.m4399.recharge.utils.common.FtnnRes;

public class SmsHintDialog extends Dialog {

    public SmsHintDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399DialogStyle"));
        setContentView(FtnnRes.RLayout("m4399_rec_dialog_duanxin_hint"));
    }

    /**
     * Neither button closes the dialog by itself, so the listener has to dismiss it. A missing id
     * leaves the call without effect.
     */
    public void setCancelListener(android.view.View.OnClickListener l) {
        Button cancelButton = (Button) findViewById(FtnnRes.RId("sms_hint_cancel"));
        if (null != cancelButton) {
            cancelButton.setOnClickListener(l);
        }
    }

    public void setPayListener(android.view.View.OnClickListener l) {
        Button payButton = (Button) findViewById(FtnnRes.RId("sms_hint_pay"));
        if (null != payButton) {
            payButton.setOnClickListener(l);
        }
    }

}
