/*
 * A support-library Fragment that hosts a WebView and loads either a GET URL or a UTF-8 POST body,
 * then forwards page events to a WebFragmentListener. Setters called before onCreateView only
 * store values in fields, and onCreateView applies them. Once the view exists, loadUrl, setTitle,
 * setCloseText and addJavascriptInterface act on the live views directly. Links starting with sms:
 * are handed to an external activity when an IMSI is present, and a toast is shown otherwise.
 * Downloads open the URL through an ACTION_VIEW intent and then finish the host activity.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.apache.http.util.EncodingUtils;

/**
 * 自定义的 Web 页面
 * 
 */
public class CustomWebFragment extends Fragment implements OnClickListener {

	private WebView webView = null;

	/**
	 * Takes precedence over postUrl and postData in onCreateView; set by setUrl or loadUrl.
	 */
	private String url = null;

	private String postUrl = null;

	/**
	 * The close button and handleBack call this without a null check, so it must be set before
	 * either can fire; other callbacks skip it when null.
	 */
	private WebFragmentListener listener = null;

	/**
	 * Non-null only while a page is loading: onPageStarted creates it only when null, so a
	 * redirect chain shows a single dialog, and onPageFinished hides and clears it.
	 */
	private MyProgressDialog progressDialog = null;

	private String title = null;

	private NavigationBarView navigationBar = null;

	/**
	 * Holds an interface registered before the WebView exists; a second early call overwrites the
	 * first, so only the last one is attached in onCreateView.
	 */
	private String jsInterfaceName = null;

	private Object jsInterface = null;

	/**
	 * Default label from resources, applied to the back button when the view is built unless
	 * setCloseText replaced it first.
	 */
	private String closeText = FtnnRes.RStringStr("m4399_ope_close");

	private Button backButton;

	/**
	 * POST 上去的数据
	 */
	private String postData = null;

	/**
	 * 缓存的路径
	 */
	private String appCachePath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 加载视图
		View rootView = inflater.inflate(FtnnRes.RLayout("m4399_ope_fragment_webview"), container, false);

		// 加载 WebView
		webView = (WebView) rootView.findViewById(FtnnRes.RId("webview_browser"));
		WebSettings webSettings = webView.getSettings();
		// 设置 Javascript 可用
		webSettings.setJavaScriptEnabled(true);
		// 设置支持缩放
		webSettings.setSupportZoom(true);
		// 设置显示缩放按钮
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		// Cached resources are used whenever present, even if expired; the network is used only
		// when nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// The app cache and file access are turned on only when a cache path was supplied.
		if (appCachePath != null) {
			webSettings.setAppCachePath(appCachePath);
			webSettings.setAllowFileAccess(true);
			webSettings.setAppCacheEnabled(true);
		}
		// A GET URL wins. POST is used only when url is null and both postUrl and postData are
		// set. With none of them set, nothing is loaded here.
		if (url != null) {
			webView.loadUrl(url);
		} else if (postUrl != null && postData != null) {
			webView.postUrl(postUrl, EncodingUtils.getBytes(postData, "UTF-8"));
			webView.reload();
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);

		// Attaches an interface stored by an addJavascriptInterface call made before the view
		// existed.
		if (jsInterfaceName != null) {
			webView.addJavascriptInterface(jsInterface, jsInterfaceName);
		}

		navigationBar = (NavigationBarView) rootView.findViewById(FtnnRes.RId("webview_navigation_bar"));
		navigationBar.setTitle(title);
		// The navigation bar's back_to_game button acts as the close control and reports to the
		// listener.
		backButton = (Button)navigationBar.findViewById(FtnnRes.RId("back_to_game"));
		backButton.setText(closeText);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClose(CustomWebFragment.this);
			}
		});
		return rootView;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 加载 URL
	 */
	public void loadUrl(String url) {
		this.url = url;
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	public void setListener(WebFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back and forward move only when the WebView history allows it; at either end of the
		// history a tap does nothing.
		if (id == FtnnRes.RId("webview_go_back")) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (id == FtnnRes.RId("webview_go_forward")) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if (id == FtnnRes.RId("webview_close")) {// 关闭
			if (listener != null) {
				listener.onClose(this);
			}
		}
	}

	/**
	 * Every download is handed to an external viewer for its URL, and then the host activity is
	 * finished, closing the whole screen.
	 */
	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			FtnnLog.i("CustomWebFragment", "onDownloadStart:URL=" + url);
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			getActivity().finish();
		}
	};

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for sms: links stops the WebView from loading them itself, whether or
			// not the SMS activity was launched.
			if (url != null && url.startsWith("sms:")) {
				if (hasImsi()) {
					FtnnLog.i("CustomWebFragment", "shouldOverrideUrlLoading:SMS-URL=" + url);
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					showSmsUnavailable();
				}
				return true;
			}
			// Any other URL is left to the listener's decision, or to the default WebViewClient
			// handling when there is no listener.
			if (listener != null) {
				return listener.shouldOverrideUrlLoading(CustomWebFragment.this, view, url);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (progressDialog == null) {
				progressDialog = MyProgressDialog.create(getActivity(), FtnnRes.RStringStr("m4399_ope_loading_page"));
				progressDialog.showDialog();
			}

			// Covers sms: URLs that reach page start without passing through
			// shouldOverrideUrlLoading. After the external activity is started, goBack returns the
			// WebView to the previous page.
			if (url != null && url.startsWith("sms:")) {
				if (hasImsi()) {
					FtnnLog.i("CustomWebFragment", "onPageStarted:SMS-URL=" + url);
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					view.goBack();
				} else {
					showSmsUnavailable();
				}
			}

			super.onPageStarted(view, url, favicon);
			if (listener != null) {
				listener.onPageStarted(CustomWebFragment.this, view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			FtnnLog.d("CustomWebFragment", "onPageFinishedURL=" + url);
			view.requestFocus();

			// Clearing the field lets the next onPageStarted create a new dialog.
			if (progressDialog != null) {
				progressDialog.hideDialog();
				progressDialog = null;
			}

			if (listener != null) {
				listener.onPageFinished(CustomWebFragment.this, view, url);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (listener != null) {
				listener.onLoadResource(CustomWebFragment.this, view, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (listener != null) {
				listener.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			if (listener != null) {
				listener.onReceivedSslError(CustomWebFragment.this, view, handler, error);
			}
		}

	};

	/**
	 * Steps back through the page history first and closes only when none is left. For example,
	 * with two pages visited, the first call goes back one page and the second calls onClose.
	 */
	public void handleBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			this.listener.onClose(this);
		}
	}

	public void setTitle(String title) {
		this.title = title;
		if (navigationBar != null) {
			navigationBar.setTitle(title);
		}
	}

	/**
	 * 修改关闭页面按钮的文本
	 * 
	 * @param closeText
	 *            关闭页面按钮的文本
	 */
	public void setCloseText(String closeText) {
		this.closeText = closeText;
		if (null != backButton) {
			backButton.setText(closeText);
		}
	}

	/**
	 * Attaches at once when the WebView exists; otherwise the pair is kept for onCreateView to
	 * attach.
	 */
	public void addJavascriptInterface(Object object, String name) {
		if (webView != null) {
			webView.addJavascriptInterface(object, name);
		} else {
			this.jsInterfaceName = name;
			this.jsInterface = object;
		}
	}

	/**
	 * Reports true when the IMSI string from SystemUtils for the current activity is not empty
	 * according to StringUtils.isEmpty.
	 */
	private boolean hasImsi() {
		return !StringUtils.isEmpty(SystemUtils.getImsi(getActivity()));
	}

	private void showSmsUnavailable() {
		Toast.makeText(getActivity(), FtnnRes.RStringStr("m4399_ope_have_no_sms"), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * 设置 POST 地址
	 * 
	 * @param url
	 *            地址
	 * @param data
	 *            数据
	 */
	public void setPostRequest(String url, String data) {
		// Only stored here; it takes effect in onCreateView, and only if url is still null.
		postUrl = url;
		postData = data;
	}

}
