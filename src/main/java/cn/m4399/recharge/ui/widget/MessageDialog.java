/*
 * A titled instruction dialog with a close button. The constructor inflates the layout and binds
 * close to dismiss, and the setters fill the title and message text views.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class MessageDialog extends Dialog {

    public MessageDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399DialogStyle"));
        setContentView(FtnnRes.RLayout("m4399_rec_dialog_instruction"));
        setCanceledOnTouchOutside(false);
        initCloseButton();
    }

    private void initCloseButton() {
        Button btnClose = (Button) findViewById(FtnnRes.RId("ins_close"));
        // There is no null check here, so the layout must contain the close button.
        btnClose.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });
    }

    /**
     * For String arguments this overload is chosen over Dialog.setTitle(CharSequence). It writes
     * to the layout's own title view, not the window title.
     */
    public void setTitle(String title) {
        TextView txtTitle = (TextView) findViewById(FtnnRes.RId("int_title"));
        if (null != txtTitle) {
            txtTitle.setText(title);
        }
    }

    public void setMessage(String message) {
        TextView txtMessage = (TextView) findViewById(FtnnRes.RId("instruction"));
        if (null != txtMessage) {
            txtMessage.setText(message);
        }
    }
}
