/*
 * Bridges a web page's JavaScript to native code: when the page calls onCommitSuccess, the call is
 * logged and forwarded to the CommitSuccessListener set through setListener.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import cn.m4399.recharge.utils.common.FtnnLog;

public class ComplaintsJSHandler {

    private String TAG = "ComplaintsJSHandler";
    private CommitSuccessListener mListener;

    public interface CommitSuccessListener{
        void onCommitSuccess();
    }

    @JavascriptInterface
    @SuppressLint("DefaultLocale")
    public void onCommitSuccess(){
        FtnnLog.v(TAG, "onCommitSuccess and user had click the close button!");
        mListener.onCommitSuccess();
    }

    public void setListener(CommitSuccessListener listener) {
        this.mListener = listener;
    }
}
