/*
 * Logs each WebView event for a CustomWebFragment under one tag. shouldOverrideUrlLoading returns
 * false for every URL, and an SSL error cancels the load. Each method takes the fragment as its
 * first argument so callers can tell which fragment raised the event.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.m4399.recharge.utils.common.FtnnLog;

public class WebFragmentListener {
	public boolean shouldOverrideUrlLoading(CustomWebFragment customWebFragment,
			WebView view, String url) {
		return false;
	}

	public void onPageStarted(CustomWebFragment customWebFragment,
			WebView view, String url, Bitmap favicon) {
		FtnnLog.d("CustomWebClient","onPageStarted:URL=" + url);

	}

	public void onPageFinished(CustomWebFragment customWebFragment,
			WebView view, String url) {
		FtnnLog.d("CustomWebClient","onPageFinished:URL=" + url);
	}

	public void onLoadResource(CustomWebFragment customWebFragment,
			WebView view, String url) {
		FtnnLog.d("CustomWebClient","onLoadResource:URL=" + url);
	}

	public void onReceivedError(CustomWebFragment customWebFragment,
			WebView view, int errorCode, String description, String failingUrl) {
		FtnnLog.d("CustomWebClient","onReceivedError:errorCode=" + errorCode + ";description="
				+ description + ";failingUrl=" + failingUrl);
	}

	public void onReceivedSslError(CustomWebFragment customWebFragment,
			WebView view, SslErrorHandler handler, SslError error) {

		// Cancelling tells the WebView to stop the request that failed certificate checks instead
		// of continuing it. The error is logged after the cancel.
		handler.cancel();
		FtnnLog.d("CustomWebClient","onReceivedSslError:error=" + error.toString());
	}

	public void onClose(CustomWebFragment customWebFragment) {
		FtnnLog.i("CustomWebClient","onCloseWebView");
	}
}
