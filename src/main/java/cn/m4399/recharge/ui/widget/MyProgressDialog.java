/*
 * A centered, non-cancelable progress dialog with a rotating image and a message, held as one
 * static instance that create replaces each time. The instance methods act on that static instance
 * rather than on the receiver. hideDialog clears the instance after dismissing it, so a dialog
 * must be re-created with create before it can be shown again.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class MyProgressDialog extends Dialog {
    private static MyProgressDialog instance = null;
    private Context mContext;

    private MyProgressDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public static MyProgressDialog create(Context context, String message) {
        instance = new MyProgressDialog(context, FtnnRes.RStyle("m4399RecProgressDialogStyle"));
        instance.setContentView(FtnnRes.RLayout("m4399_dialog_progress"));
        instance.setMessage(message);
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;
        instance.setCanceledOnTouchOutside(false);
        instance.setCancelable(false);
        return instance;
    }

    /**
     * Drops the instance even when hideDialog skips the dismiss, such as when the activity is
     * finishing.
     */
    public static void destroy() {
        if (instance != null) {
            instance.hideDialog();
            instance = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The animation restarts on each focus change, whether focus is gained or lost, and needs
        // the layout to hold the prg_iv image.
        if (instance != null) {
            ImageView loadingImage = (ImageView) MyProgressDialog.instance
                    .findViewById(FtnnRes.RId("prg_iv"));
            Animation loadingAnimation = AnimationUtils.loadAnimation(mContext,
                    FtnnRes.R("m4399_rec_loading_anim", "anim"));
            loadingImage.startAnimation(loadingAnimation);
        }
    }

    public MyProgressDialog setMessage(String message) {
        if (instance != null && !StringUtils.isEmpty(message)) {
            final TextView txt = (TextView) instance
                    .findViewById(FtnnRes.RId("prg_message"));
            if (txt != null)
                txt.setText(message);
        }
        // Returns the static instance, which may be a newer dialog than this one.
        return instance;
    }

    public void showDialog() {
        // With a non-Activity context, neither showDialog nor hideDialog does anything.
        if (mContext != null && (mContext instanceof Activity)) {
            Activity activity = (Activity) mContext;
            if (instance != null && !instance.isShowing() && !activity.isFinishing()) {
                instance.show();
            }
        }
    }

    public void hideDialog() {
        if (mContext != null && (mContext instanceof Activity)) {
            Activity activity = (Activity) mContext;
            if (instance != null && instance.isShowing() && !activity.isFinishing()) {
                instance.dismiss();
                instance = null;
            }
        }
    }
}
