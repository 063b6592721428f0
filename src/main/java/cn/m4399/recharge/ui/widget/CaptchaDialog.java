/*
 * A verification dialog for the recharge page that shows a captcha image, takes the typed code and
 * offers confirm, refresh and cancel buttons. The constructor inflates the layout and binds cancel
 * to dismiss. Callers attach the confirm and refresh listeners and read the typed code with
 * getInputCode. They also drive the message line through startRefreshing and setState as images
 * are fetched and codes are checked.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 充值页 id 验证对话框
 *
 */
public class CaptchaDialog extends Dialog {
    private EditText idEditText;

    public CaptchaDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399DialogStyle"));
        setContentView(FtnnRes.RLayout("m4399_rec_dialog_id_verifiy"));
        // Taps outside do not close it; the cancel button still does, and so does the back key
        // under the default cancelable setting.
        setCanceledOnTouchOutside(false);
        initCancelButton();
        // This field must exist in the layout, because getInputCode and clearInput use it without
        // a null check.
        idEditText = (EditText) findViewById(FtnnRes.RId("id_edittext"));
    }

    public void setOnConfirmListener(android.view.View.OnClickListener l) {
        Button btnSure = (Button) findViewById(FtnnRes.RId("id_ok"));
        if (null != btnSure) {
            btnSure.setOnClickListener(l);
        }
    }

    private void initCancelButton() {
        Button btnCancel = (Button) findViewById(FtnnRes.RId("id_cancel"));
        if (null != btnCancel) {
            btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    dismiss();
                }
            });
        }
    }

    public void setOnRefreshListener(android.view.View.OnClickListener l) {
        Button btnRefresh = (Button) findViewById(FtnnRes.RId("id_refresh"));
        if (null != btnRefresh) {
            btnRefresh.setOnClickListener(l);
        }
    }

    public void setCaptchaImage(Bitmap bitmap) {
        ImageView codeImage = (ImageView) findViewById(FtnnRes.RId("id_code"));
        // A null bitmap leaves the previous image in place rather than blanking it.
        if (bitmap != null && codeImage != null) {
            codeImage.setImageBitmap(bitmap);
        }
    }

    public String getInputCode() {
        return idEditText.getText().toString();
    }

    /**
     * Shared by startRefreshing and setState(0), so getInputCode returns an empty string until the
     * user types again.
     */
    public void clearInput() {
        idEditText.setText("");
    }

    public void setMessageVisibility(int v) {
        TextView messageText = (TextView) findViewById(FtnnRes.RId("id_message"));
        if (messageText != null) {
            messageText.setVisibility(v);
        }
    }

    /** A new image is on its way: the old input and message go. */
    public void startRefreshing() {
        clearInput();
        setMessageVisibility(android.view.View.GONE);
    }

    /** 0: the code was wrong, shown with the message; 4: a new image arrived. */
    public void setState(int state) {
        setMessageVisibility(state == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        if (state == 0) clearInput();
    }
}
