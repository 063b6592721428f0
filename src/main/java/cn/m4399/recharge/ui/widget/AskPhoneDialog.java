/*
 * A themed dialog that shows a phone number with a "not now" and a "call now" button. The
 * constructor sets the content view, so the caller wires each button's listener and fills in the
 * number afterwards.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class AskPhoneDialog extends Dialog {

    public AskPhoneDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399DialogStyle"));
        setContentView(FtnnRes.RLayout("m4399_rec_dialog_ask_phone"));
    }

    /**
     * Each setter looks its view up in the inflated layout and does nothing if that id is absent.
     * A later call replaces the listener set by an earlier one.
     */
    public void setNotNowListener(android.view.View.OnClickListener l) {
        Button btnNotNow = (Button) findViewById(FtnnRes.RId("not_now"));
        if (null != btnNotNow) {
            btnNotNow.setOnClickListener(l);
        }
    }

    public void setCallNowListener(android.view.View.OnClickListener l) {
        Button btnCallNow = (Button) findViewById(FtnnRes.RId("call_now"));
        if (null != btnCallNow) {
            btnCallNow.setOnClickListener(l);
        }
    }

    public void setTelNumber(String number) {
        TextView telView = (TextView) findViewById(FtnnRes.RId("tel_number"));
        if (telView != null) {
            telView.setText(number);
        }
    }
}
