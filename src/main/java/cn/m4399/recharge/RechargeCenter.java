/*
 * Entry point of the recharge flow. The constructor sets up the app environment, logging and empty
 * pay type and icon tables. One of the init overloads then loads the pay config: it is either
 * passed in directly, preloaded from the web, or loaded with a context on demand. updateConfigs
 * sets mLoaded, and pay and the context-loading init read that flag to choose between paying at
 * once, loading first, or reporting a config error. payImp clears the youbi balance and inquires
 * it again in the background, then opens RechargeActivity with a pay id taken from the pay
 * history. The listener given to pay is kept in a static field so callbacks of the on-demand load
 * can report failures to it.
 */
package cn.m4399.recharge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.payment.YoubiExchangeImpl;
import cn.m4399.recharge.a.request.AmountRequest;
import cn.m4399.recharge.paycore.AppEnvironment;
import cn.m4399.recharge.paycore.PayIconVector;
import cn.m4399.recharge.paycore.HistoryStore;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.paycore.PayRequester;
import cn.m4399.recharge.paycore.PayConfigLoader;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeCenter {

    public static Bitmap mBgBitmap = null;

    /**
     * Listener of the latest pay call. The context-loading init reports config failures to it, so
     * pay sets it before that init runs.
     */
    public static OnPayFinishedListener sOnPayFinishedListener;

    private PayConfigLoader mConfigLoader;
    private PayTypeVector mPayTypes;
    private PayIconVector mPayIcons;

    /**
     * True only when both the pay types and the pay icons accepted the latest config; pay
     * checks it to decide between paying now and reloading.
     */
    private boolean mLoaded = false;

    /**
     * The pay type and icon tables start empty, and mLoaded stays false until an init overload
     * delivers a config that both tables accept.
     */
    public RechargeCenter(Context context) {
        AppEnvironment.getInstance().init(context);

        // Enable log after app environment initialized.
        FtnnLog.init(context);

        // Setup core modules.
        mPayTypes = new PayTypeVector();
        mPayIcons = new PayIconVector();
        mConfigLoader = PayConfigLoader.getInstance();
    }

    /**
     * Accepts a config already fetched by the caller, stores it in the loader and rebuilds the
     * tables. A null config is ignored and leaves mLoaded as it was.
     */
    public void init(JSONObject configs) {
        FtnnLog.d("RechargeCenter", "Get rec config from outside...");
        if (configs != null) {
            mConfigLoader.setPayConfig(configs);
            updateConfigs(configs);
        }
    }

    /**
     * On success the preloaded config goes through init(JSONObject). On error only a log line is
     * written, so mLoaded keeps its value and a later pay falls back to the context-based load.
     */
    public void init() {
        FtnnLog.d("RechargeCenter", "Get rec config from web...");
        mConfigLoader.preload(new PayConfigLoader.ConfigCallback() {
            @Override
            public void onLoaded(JSONObject configs) {
                init(configs);
            }

            @Override
            public void onError(int code, String description) {
                FtnnLog.d("RechargeCenter", "RechargeCenter, Failed to init recharging config...: " + description);
            }

        });
    }

    /**
     * Load used by pay when no config is loaded yet. If both tables accept the result, it
     * continues straight to payImp. If they reject it, the static listener gets failure code 3008
     * with the config-error text. A null config in onLoaded produces no call to the listener.
     */
    public void init(final Context context) {
        FtnnLog.d("RechargeCenter", "Retry to get rec config from web...");

        mConfigLoader.loadWithContext(context, false, new PayConfigLoader.ConfigCallback() {
            @Override
            public void onLoaded(JSONObject configs) {
                if (configs != null) {
                    updateConfigs(configs);
                    if (mLoaded)
                        payImp(context);
                    else
                        sOnPayFinishedListener.onPayFinished(false, 3008, FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
                }
            }

            @Override
            public void onError(int code, String description) {
                sOnPayFinishedListener.onPayFinished(false, code, description);
                // pay set the first-run flag to false before loading; a failed load sets it back
                // to true.
                HistoryStore.setFirstRun(true);
            }
        });
    }

    /**
     * Rebuilds the pay type and icon tables from a config and records whether both accepted it.
     * Example: with primary sms 5, where 5 is not in smsCodes and the config holds the key "5",
     * primarySmsCode becomes 5. With 0 or a negative value it stays as it was.
     */
    private void updateConfigs(JSONObject configs) {
        // Dynamic replace smspay id
        int sms = RechargeSettings.getSettings().getPrimarySms();
        // The primary sms id becomes primarySmsCode only when it is positive, is not an SMS code, and
        // the config has a non-null entry under that id as a string key.
        if (sms > 0 && !PayKeyCodes.smsCodes.contains(sms) && !configs.isNull(String.valueOf(sms)))
            PayKeyCodes.primarySmsCode = sms;

        if (configs != null) {
            // Both loads run as separate statements before the AND, so each table is refreshed
            // even when the other one rejects the config.
            boolean isValid = mPayTypes.load(configs);
            boolean success = mPayIcons.stuffFromJson(configs);
            mLoaded = isValid && success;
        }
    }

    /**
     * Stores the listener, hands device_info to the app environment as its JSON template, fills
     * the shared Order from the map and clears the first-run flag. It then pays at once if a
     * config is loaded, or first loads one with this context, and that load continues to payImp on
     * success.
     */
    public void pay(Context context,
                    HashMap<String, String> rechargeParams,
                    final OnPayFinishedListener onPayFinishedListener) {

        sOnPayFinishedListener = onPayFinishedListener;
        AppEnvironment.getInstance().setJsonTemplate(rechargeParams.get("device_info"));
        Order.getInstance().fillFromMap(rechargeParams);
        HistoryStore.setFirstRun(false);
        if (mLoaded) {
            payImp(context);
        } else {
            init(context);
        }
    }

    /**
     * Starts the balance inquiry and opens RechargeActivity without waiting for it, so the
     * activity may start while the balance is still the reset marker. With zero recorded times the
     * pay id is 67; otherwise deducePayId chooses it.
     */
    public void payImp(Context context) {
        // Clear the cached youbi balance
        YoubiExchangeImpl.resetYoubiBalance();

        // Pre-inquiry youbi asynchronously
        Order order = Order.getInstance();
        String uid = order.getUid();
        String token = order.getToken();
        String union = RechargeSettings.getSettings().getGameUnion();
        // Retry and silent flags combined; the public inquiryYoubi uses silent alone.
        int mode = PayRequester.MODE_RETRY | PayRequester.MODE_SILENT;
        fetchYoubiBalance(context, uid, token, union, mode, new InquiryCallback() {
            @Override
            public void onResult(boolean success, int code, String message, String extra) {
                // On failure nothing is stored, so the balance keeps the reset marker.
                FtnnLog.d("RechargeCenter", "Pre-inquiry youbi: " + success + ", " + code + ", " + extra);
                // Keep the inquired balance for the youbi exchange
                if (success)
                    YoubiExchangeImpl.setYoubiBalance(extra);
            }
        });

        if (0 == HistoryStore.getTimes()) {
            this.startRechargeActivity(context, 67);
        } else {
            this.startRechargeActivity(context, deducePayId(context));
        }
    }

    /**
     * Writes through to the process-wide settings, which must already have been created by
     * RechargeSettings.Builder.
     */
    public void setSupportExcess(boolean support) {
        RechargeSettings.getSettings().setSupportExcess(support);
    }

    /**
     * Balance inquiry for callers outside the pay flow. It runs in silent mode without the retry
     * flag that payImp adds.
     */
    public static void inquiryYoubi(Context context, String uid, String
                                    token, String union, InquiryCallback callback) {

        fetchYoubiBalance(context, uid, token, union, PayRequester.MODE_SILENT, callback);
    }

    /**
     * Inquires the youbi balance and hands the result to the callback.
     */
    private static void fetchYoubiBalance(Context context, String uid, String
                                          token, String union, int mode, final InquiryCallback callback) {
        // uid, token and game_union form the request; the log line leaves the token out.
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", union);
        FtnnLog.v("RechargeCenter", "inquiryYoubiImpl params: uid=" + uid + ", game_union=" + union);

        // startWithMode runs the AmountRequest with the given mode flags and the fetching-balance
        // text. The inner callback passes every result to the caller unchanged.
        new PayRequester<>(context, new AmountRequest(params), new PayRequester.RequestCallback<String>() {
            @Override
            public void onResult(boolean success, int code, String message, String extra) {
                onBalanceResult(success, code, message, extra);
            }

            public void onBalanceResult(boolean success, int code, String message, String balance) {
                callback.onResult(success, code, message, balance);
            }
        }).startWithMode(mode, FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));
    }

    /**
     * The chosen pay id reaches RechargeActivity as the dId intent extra.
     */
    private void startRechargeActivity(Context context, int payId) {
        Intent intent = new Intent(context, RechargeActivity.class);
        intent.putExtra("dId", payId);
        context.startActivity(intent);
    }

    /**
     * Returns 67 unless the last used type is not 68, is not an SMS code, is present in the
     * pay type table, and is not shut down; only in that case is the last type returned.
     */
    private int deducePayId(Context context) {
        // Example: a last type of 68 gives 67. A last type of 70 that is found in the table and
        // not shut down gives 70. A type missing from the table gives 67.
        int payId = 67;
        int type = HistoryStore.getType();
        if (type != 68 && !PayKeyCodes.smsCodes.contains(type)) {
            PayTypeItem item = PayTypeVector.getById(type);
            if (item != null && !item.isShutDown())
                payId = type;
        }
        FtnnLog.v("RechargeCenter", "deducePayId: " + payId);
        return payId;
    }

    /* UI Callbacks. */

    public interface OnPayFinishedListener {
        /**
         * When raised by this class, a false result carries either the loader's error code or 3008
         * for a config the tables rejected.
         */
        void onPayFinished(boolean success, int code, String description);
    }

    public interface InquiryCallback {
        /**
         * When success is true, extra carries the balance text, which payImp stores for the youbi
         * exchange.
         */
        public void onResult(boolean success, int code, String message, String extra);
    }
}
