/*
 * A full-screen dialog fragment that runs a web payment page and watches its URLs to decide when
 * the payment is done. newInstance stores the card flag and the start URL in the arguments, and
 * onCreate reads the flag. onCreateView builds a progress dialog and a WebView whose client
 * reports to the WebPayCallback. setPayCallback must be called before the first page starts,
 * because the client calls the callback without a null check. In card mode the dialog cannot be
 * cancelled and the WebView stays invisible, so only the progress text is seen.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.WebPayCallback;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 网页支付
 *
 */
public class FtnnPayWebDialog extends DialogFragment {
    private MyProgressDialog progressDialog;
    private View rootView;
    private boolean cardType;
    private WebPayCallback payCallback;

    /**
     * The arguments go in a Bundle so they survive the system recreating the fragment.
     */
    public static FtnnPayWebDialog newInstance(boolean cardType, String url) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("card_type", cardType);
        bundle.putString("url", url);
        FtnnPayWebDialog dialog = new FtnnPayWebDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Requires the arguments set by newInstance; without them getArguments returns null.
        cardType = getArguments().getBoolean("card_type");
        if (cardType) {
            setCancelable(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);
        initProgressDialog();
        initWebView();
        return rootView;
    }

    public void setPayCallback(WebPayCallback callback) {
        this.payCallback = callback;
    }

    private void initProgressDialog() {
        String progressText = FtnnRes.RStringStr("m4399_rec_on_opening_web");
        if (cardType) {
            progressText = FtnnRes.RStringStr("m4399_rec_on_recharging");
        }
        progressDialog = MyProgressDialog.create(getActivity(), progressText);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        WebView webView = (WebView) rootView.findViewById(FtnnRes.RId("pay_webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new PayWebViewClient());
        // Stays hidden until onPageFinished, which reveals it only when cardType is false.
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(getArguments().getString("url"));
    }

    private boolean hasKeyword(String text, String key) {
        return StringUtils.hasKeyword(text, key);
    }

    private class PayWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            FtnnLog.d("PayWebDialog", "onPageStarted: " + url);
            super.onPageStarted(view, url, favicon);
            //keyword: ac=display, pay_info_display.php
            if (hasKeyword(url, "pay_info_display.php")) {
                view.stopLoading();
                payCallback.onPayResult(4000, PayResult.getMessage(getActivity(), 4000));
                dismiss();
                // No page follows to hide the progress.
                progressDialog.hideDialog();
                return;
            } else if (hasKeyword(url, "ac=display")) {
                view.stopLoading();
                payCallback.onDisplayPage(url);
                dismiss();
            }
            progressDialog.showDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!cardType) {
                view.setVisibility(View.VISIBLE);
            }
            progressDialog.hideDialog();
            // Focus moves to the WebView so that fields on the page can take keyboard input.
            view.requestFocus();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // the default handling cancels the load on certificate errors
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors are reported as code 7001 with the WebView's description, and the dialog
            // stays open.
            payCallback.onPayResult(7001, description);
        }
    }
}
