/*
 * A full-screen, translucent dialog fragment that loads a fixed recharge help page in a WebView
 * and covers the loading with a progress dialog. onCreate sets the style. onCreateView inflates
 * the page layout, creates the progress dialog and configures the WebView. The WebView's client
 * shows the progress when a page starts and hides it when the page finishes.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 充值帮助页面 dialog
 *
 */
public class FtnnHelpWebDialog extends DialogFragment {
    private MyProgressDialog progressDialog;
    private View rootView;

    public static FtnnHelpWebDialog newInstance() {
        return new FtnnHelpWebDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);
        // Created here because it needs the hosting activity; showDialog and hideDialog only act
        // when that context is an Activity that is not finishing.
        progressDialog = MyProgressDialog.create(
                getActivity(), FtnnRes.RStringStr("m4399_rec_on_opening_web"));
        initWebView();
        return rootView;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        WebView webView = (WebView) rootView.findViewById(FtnnRes.RId("pay_webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // hideDialog clears MyProgressDialog's shared instance, so later page starts in
                // this view show nothing unless create has been called again.
                progressDialog.hideDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.showDialog();
            }
        });
        webView.loadUrl("http://help.example/help/article-pay");
    }
}
