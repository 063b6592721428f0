/*
 * smsOrder stores the listener, sets up SdkUtils with the paycode, starts a new PayContext and
 * shows the purchase dialog, whose rows come from the price file. Everything after that runs
 * through one Handler on the main looper: the dialogs post the messages, and placeOrder chooses
 * how to send the order by SdkUtils.simType. Every order path ends by posting message 1 with a
 * result code. A single shared instance holds the listener, PayContext and OrderContext, so a new
 * smsOrder replaces those of an order still in progress.
 */
package sms.purchasesdk.cartoon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import sms.purchasesdk.cartoon.config.ConfigFiles;
import sms.purchasesdk.cartoon.model.ProductInfoHolder;
import sms.purchasesdk.cartoon.order.OrderContext;
import sms.purchasesdk.cartoon.order.SmsOrderSender;
import sms.purchasesdk.cartoon.parser.ResponseParser;
import sms.purchasesdk.cartoon.ui.DialogManager;
import sms.purchasesdk.cartoon.ui.ParsedResponse;
import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;

/**
 * Conducts a paycode purchase: purchase dialog, the order in the SIM operator's form, result
 * dialog, then onBillingFinish to the caller. Handler messages: 2 confirm (PayClickListener),
 * 1 order result (arg1 = code), 0 buy again, 5 finish (result or cancel).
 */
public class SMSPaycode {
    private static final String TAG = "SMSPaycode";
    private static SMSPaycode instance;

    private OnSMSPaycodeListener listener;
    private PayContext payContext;
    private OrderContext order;
    private UnicomPayManager unicomPayManager;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Message 1 targets this handler, so the order's outcome comes back here as
                    // case 1, with arg1 set by whoever sent it.
                    placeOrder(obtainMessage(1));
                    break;
                case 1:
                    // The map given to the result dialog carries the paycode and trade id.
                    HashMap result = new HashMap();
                    result.put("Paycode", SdkUtils.getPayCode());
                    result.put("TradeID", SdkUtils.getTradeId());
                    DialogManager.getInstance().hideProgress();
                    // This handler is passed for both targets, so the result dialog's choices come
                    // back as message 0 or 5.
                    DialogManager.getInstance().showResult(msg.arg1, payContext, this, this, result);
                    break;
                case 0:
                    // Buying again rebuilds the dialog and OrderContext but keeps the same
                    // payContext.
                    showPurchase();
                    break;
                case 5:
                    // Reads the code and map that the dialogs stored in payContext and sends them
                    // to the listener from the latest smsOrder.
                    listener.onBillingFinish(payContext.getResultCode(), payContext.getReturnObject());
                    break;
            }
        }
    };

    public static SMSPaycode getInstance() {
        if (instance == null)
            instance = new SMSPaycode();
        return instance;
    }

    public void setAppInfo(String appId, String appKey) {
        SdkUtils.setAppInfo(appId, appKey);
    }

    public void smsOrder(Context context, String paycode, OnSMSPaycodeListener listener, String userData) {
        this.listener = listener;
        SdkUtils.init(context, paycode, userData);
        payContext = new PayContext();
        showPurchase();
    }

    /** One row per item the price file lists for the paycode, else a row with the paycode. */
    private void showPurchase() {
        ProductInfoHolder content = new ProductInfoHolder();
        String priceXml = ConfigFiles.getPriceXml();
        if (priceXml != null) {
            // A malformed price file makes parseResponse throw IllegalArgumentException, which is
            // not caught here.
            Map params = ResponseParser.parseResponse(SdkUtils.getPayCode(), priceXml).getParams();
            for (Object row : params.values()) {
                content.addEntry(((ParsedResponse) row).title);
                content.putBinding(((ParsedResponse) row).title, (ParsedResponse) row);
            }
        }
        if (content.getItemMap() == null) {
            ParsedResponse row = new ParsedResponse();
            row.title = "计费代码:";
            row.mValue = SdkUtils.getPayCode();
            content.addEntry(row.title);
            content.putBinding(row.title, row);
        }
        // A new OrderContext each time the dialog is shown, so a repeat purchase starts from fresh
        // content.
        order = new OrderContext();
        order.setContent(content);
        DialogManager.getInstance().showPurchase(handler, handler, payContext, order);
    }

    private void placeOrder(Message result) {
        try {
            // simType 2 goes through UnicomPayManager, 1 through sendTeleOrder, and any other
            // value through sendOrder.
            if (SdkUtils.simType == 2) {
                // The manager is made once and kept, but initWoConfig runs again on every order.
                if (unicomPayManager == null)
                    unicomPayManager = new UnicomPayManager();
                unicomPayManager.initWoConfig();
                unicomPayManager.startUniOrder(payContext, result);
            } else if (SdkUtils.simType == 1) {
                SmsOrderSender.sendTeleOrder(order, result);
            } else {
                SmsOrderSender.sendOrder(order, result);
            }
        } catch (RuntimeException e) {
            SdkLog.logError(TAG, "order failed: " + e);
            result.arg1 = PurchaseCode.ORDER_FAIL;
            result.sendToTarget();
        }
    }

    public static String getReason(int code) {
        return PurchaseCode.getReason(code);
    }

    public static String getDescription(int code) {
        // Example: 1201 gives "[1201] 已取消购买".
        return "[" + code + "] " + PurchaseCode.getReason(code);
    }
}
