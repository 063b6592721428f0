/*
 * Keeps one shared manager that owns the SDK's loading, purchase and result dialogs. It builds
 * them on SdkUtils.getContext() and skips a show while that activity is finishing. showPurchase
 * hides any loading dialog once the purchase dialog is up, and a result dialog's dismiss calls
 * hidePurchase. The purchase dialog stays referenced after hidePurchase so it can be reused.
 * hideProgress and dismissAll drop their references so the next show builds fresh dialogs.
 */
package sms.purchasesdk.cartoon.ui;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

import sms.purchasesdk.cartoon.PayContext;
import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;
import sms.purchasesdk.cartoon.order.OrderContext;

public class DialogManager {

	private static DialogManager instance = null;
	private LoadingDialog progressDialog;
	private PurchaseDialog purchaseDialog;
	private ResultDialog resultDialog;

	private DialogManager() {
	}

	/**
	 * Created on the first call; every later call returns that same instance.
	 */
	public static DialogManager getInstance() {
		if (instance == null)
			instance = new DialogManager();

		return instance;
	}

	/**
	 * A new ResultDialog is built on every call and replaces the stored reference; the earlier one
	 * is not dismissed here.
	 */
	public void showResult(int resultCode, PayContext payContext, Handler primaryHandler, Handler secondaryHandler,
			HashMap returnObject) {
		if (!((Activity) SdkUtils.getContext()).isFinishing()) {
			resultDialog = new ResultDialog(SdkUtils.getContext(), payContext, primaryHandler, secondaryHandler, resultCode, returnObject);
			resultDialog.show();
		}
	}

	public void showPurchase(Handler payHandler, Handler cancelHandler, PayContext payContext, OrderContext orderContext) {
		if (!((Activity) SdkUtils.getContext()).isFinishing()) {
			// The purchase dialog is reused only while it belongs to the current SDK context. A
			// reused dialog keeps its original handlers and pay context, and only the order is
			// replaced.
			if ((purchaseDialog == null)
					|| (purchaseDialog.getContext() != SdkUtils.getContext())) {
				purchaseDialog = new PurchaseDialog(SdkUtils.getContext(), payHandler, cancelHandler, payContext, orderContext);
			} else {
				purchaseDialog.setOrderInfo(orderContext);
			}
			purchaseDialog.show();
			Log.d("purchasedialog", "it will close");
			// The loading dialog is closed only after the purchase dialog is shown, so one of the
			// two stays on screen during the switch.
			hideProgress();
			Log.d("purchasedialog", "it was already close");
		}
	}

	public void showProgress() {
		Activity activity = (Activity) SdkUtils.getContext();
		SdkLog.logError("show start", "show start show startshow start");
		if (!activity.isFinishing()) {
			// A new loading dialog is made when none is stored or the stored one belongs to
			// another activity. The isShowing check keeps a showing dialog from being shown twice.
			if (progressDialog == null || progressDialog.getOwnerActivity() != SdkUtils.getContext()) {
				progressDialog = new LoadingDialog(SdkUtils.getContext());
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			SdkLog.logError("showProgressDialog",
					"showProgressDialogshowProgressDialogshowProgressDialogshowProgressDialog");
		}
	}

	public void hideProgress() {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		// Cleared even when nothing was showing, so the next showProgress always creates a new
		// dialog.
		progressDialog = null;
	}

	/**
	 * The reference is kept, so a later showPurchase can reuse this dialog with a new order.
	 */
	public void hidePurchase() {
		if ((purchaseDialog != null) && (purchaseDialog.isShowing())) {
			purchaseDialog.dismiss();
		}
	}

	public void dismissAll() {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		if ((purchaseDialog != null) && (purchaseDialog.isShowing())) {
			purchaseDialog.dismiss();
		}
		if ((resultDialog != null) && (resultDialog.isShowing())) {
			resultDialog.dismiss();
		}
		progressDialog = null;
		purchaseDialog = null;
		resultDialog = null;
	}
}
