/*
 * Runs a purchase in two network steps. It checks amount and mark, makes sure payment settings are
 * loaded, and posts a signed order to the pay endpoint. On a success code with a result, it passes
 * the returned token and user details to RechargeCenter.pay. Every outcome, including validation
 * errors, network failures and the final pay result, goes to one OnRechargeFinishedListener with a
 * flag, a code and a message.
 */
package cn.m4399.operate.control.recharge;

import android.content.Context;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.support.ResultMessages;
import cn.m4399.operate.support.SdkConfigProvider;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class RechargeHelper {
    /**
     * Starts as a no-op so that outcomes can be delivered even when no caller listener has been
     * given.
     */
    private OperateCenter.OnRechargeFinishedListener rechargeListener = new OperateCenter.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean isSuccess, int code, String message) {
        }
    };

    private final SdkEnvironment session = SdkEnvironment.getInstance();
    private RechargeCenter rechargeCenter;

    private int money;
    private String mark;
    private String subject;
    private boolean supportExcess;

    /**
     * Set only by init with a non-null config; while it is false, recharge loads the config first.
     */
    private boolean initialized;

    public RechargeHelper(final Context context) {
        rechargeCenter = new RechargeCenter(context);
    }

    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    public void init(JSONObject config) {
        SdkEnvironment session = SdkEnvironment.getInstance();

        if (config != null) {
            // primary_sms defaults to -1 and currency_rate to 0 when the keys are absent.
            int primarySms = config.optInt("primary_sms", -1);
            String serverName = session.getUserInfo().getServer();
            OperateCenterConfig settings = OperateCenter.getInstance().getConfig();

            new RechargeSettings.Builder()
                    .setDebugEnabled(settings.isDebugEnabled()).setGameName(session.getGameInfo().getName())
                    .setGameUnion(session.getGameInfo().getGameUnion()).setOrientation(settings.getOrientation())
                    .setSupportExcess(supportExcess).setPrimarySms(primarySms).setServer(serverName)
                    .setGameCurrency(config.optString("currency_name"), config.optInt("currency_rate")).create();
            // Payment channels come from the pay_channels object inside the given config.
            rechargeCenter.init(config.optJSONObject("pay_channels"));

            initialized = true;
        }
    }

    public void recharge(final Context context, final int money, final String mark, final String subject,
                         final OperateCenter.OnRechargeFinishedListener listener) {
        // The fields are stored before validation because checkAmount, checkMark, the order post,
        // the signature and payWithToken all read these fields, not the parameters.
        this.money = money;
        this.mark = mark;
        this.subject = subject;
        // A null listener keeps whichever listener was set before, which is initially the no-op
        // one.
        if (listener != null) {
            this.rechargeListener = listener;
        }

        if (!checkAmount() || !checkMark())
            return;

        if (initialized) {
            postRecharge(context);
        } else {
            loadConfigThenRecharge(context);
        }
    }

    private boolean checkAmount() {
        // Zero passes and only negatives fail; for example, money -1 ends with code 67.
        if (money < 0) {
            rechargeListener.onRechargeFinished(false, 67, FtnnRes.RStringStr("m4399_ope_pay_failed_je_error"));
            return false;
        }
        return true;
    }

    private boolean checkMark() {
        // Used through indexOf as a set of allowed characters, not as a pattern: digits, ASCII
        // letters, underscore, pipe and hyphen.
        String regex = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_|-";
        // mark must be non-null. An empty mark passes both checks, and exactly 32 characters is
        // still allowed.
        int len = mark.length();
        if (len > 32) {
            rechargeListener.onRechargeFinished(false, 68,
                    FtnnRes.RStringStr("m4399_ope_pay_failed_mark_length_error"));
            return false;
        }

        // Stops at the first disallowed character and appends it in quotes to the message; for
        // example, "order 1" fails at the space with code 68.
        for (int i = 0; i < len; ++i) {
            if (regex.indexOf(mark.charAt(i)) == -1) {
                rechargeListener.onRechargeFinished(false, 68,
                        FtnnRes.RStringStr("m4399_ope_pay_failed_mark_char_error") + "'" + mark.charAt(i) + "'");
                return false;
            }
        }
        return true;
    }


    // Ensure the config is loaded before performing recharge.
    private void loadConfigThenRecharge(final Context context) {
        new SdkConfigProvider(context.getApplicationContext()).requestConfig(false, new SdkConfigProvider.ConfigCallback() {

            @Override
            public void onSuccess(JSONObject config) {
                // Only the pay_config part is passed on. If it is missing, init leaves initialized
                // false, yet postRecharge still runs.
                RechargeHelper.this.init(config.optJSONObject("pay_config"));
                postRecharge(context);
            }

            @Override
            public void onFailed() {
                // Code 66 is reported when the config request fails, and no order is posted.
                rechargeListener.onRechargeFinished(false, 66, getErrorMessage(66));
            }
        });
    }

    private void postRecharge(final Context context) {
        // The flag is pushed to RechargeCenter on every order, so a change through
        // setSupportExcess takes effect at the next recharge; jelock below mirrors it as 1 or 0.
        rechargeCenter.setSupportExcess(supportExcess);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", session.getJsonWithUid());
        params.put("state", session.getUserInfo().getState());
        params.put("mark", mark);
        params.put("pay_type", "77");
        params.put("token", session.getUserInfo().getAccessToken());
        params.put("subject", subject);
        params.put("pay_money", String.valueOf(money));
        params.put("jelock", supportExcess ? "1" : "0");
        // Built from the current fields, so it has to come after money and mark are stored.
        params.put("sdk_sign", buildSdkSign());
        params.put("rtnType", "info");

        FtnnLog.v("RechargeHelper", "rechargeImp,:{https://m.gameapi.example/openapi/pay.html, " + params);
        final MyProgressDialog progressDialog = MyProgressDialog.create(context,
                FtnnRes.RStringStr("m4399_ope_requesting_recharge"));
        client.post("https://m.gameapi.example/openapi/pay.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is shown when the request starts and hidden in onFinish, which the
                // handler calls after both success and failure.
                progressDialog.showDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.hideDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("RechargeHelper",
                        "onSuccess: [ " + "statusCode=" + statusCode + ", response=" + response + "]");

                // Code 100 with a result object continues to token payment. Code 58 is passed on
                // as success with the server message. Any other code is a failure carrying the
                // server's code and message, and a null body counts as a network error.
                if (response == null) {
                    notifyNetworkError();
                } else if (response.optInt("code") == 100 && response.optJSONObject("result") != null) {
                    payWithToken(context, response.optJSONObject("result").optString("token"));
                } else if (response.optInt("code") == 58) {
                    rechargeListener.onRechargeFinished(true, response.optInt("code"), response.optString("message"));
                } else {
                    rechargeListener.onRechargeFinished(false, response.optInt("code"), response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v("RechargeHelper", "onFailure: [ " + "statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");

                // Both failure overloads end in code -2 with its mapped message.
                notifyNetworkError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v("RechargeHelper", "onFailure: [ " + "statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");

                notifyNetworkError();
            }

            private void notifyNetworkError() {
                rechargeListener.onRechargeFinished(false, -2, getErrorMessage(-2));
            }
        });
    }

    private void payWithToken(final Context context, String token) {
        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("token", token);
        parameters.put("uid", session.getUserInfo().getUid());
        parameters.put("uname", session.getUserInfo().getName());
        parameters.put("server", session.getUserInfo().getServer());
        parameters.put("mark", mark);
        parameters.put("subject", subject);
        parameters.put("je", String.valueOf(money));
        // Here jelock is sent as 1 whatever supportExcess holds; the flag itself reaches
        // RechargeCenter through postRecharge.
        parameters.put("jelock", "1");
        parameters.put("device_info", SdkEnvironment.getInstance().getBaseJsonWithUser());

        FtnnLog.v("RechargeHelper", "RechargeHelper, pay params: " + parameters);

        rechargeCenter.pay(context, parameters, new RechargeCenter.OnPayFinishedListener() {

            @Override
            public void onPayFinished(boolean isSucceed, int code, String message) {
                rechargeListener.onRechargeFinished(isSucceed, code, message);
            }
        });
    }

    private String getErrorMessage(int key) {
        // Looks up the key in ResultMessages.messages and falls back to the unknown-error string
        // when there is no entry.
        return ResultMessages.messages.get(key, FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
    }

    private String buildSdkSign() {
        SdkEnvironment session = SdkEnvironment.getInstance();
        String uname = session.getUserInfo().getName();
        try {
            // On an encoding failure the raw name is kept and only a warning is logged.
            uname = URLEncoder.encode(uname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FtnnLog.w("RechargeHelper", e.getMessage());
        }

        StringBuffer buffer = new StringBuffer();
        // Concatenates game union, the literal 77 (also sent as pay_type), money, mark, uid,
        // URL-encoded name and access token with no separators. For example, union G, money 10 and
        // mark a1 start the string as G7710a1.
        buffer.append(session.getGameInfo().getGameUnion()).append("77").append(String.valueOf(money))
                .append(mark).append(session.getUserInfo().getUid()).append(uname)
                .append(session.getUserInfo().getAccessToken());
        // The string is Base64-encoded without line breaks in the URL-safe alphabet and hashed by
        // StringUtils.strToMd5. Characters 8 through 23 are kept, 16 in all, so the hash string
        // must be at least 24 characters long or substring throws.
        return StringUtils.strToMd5(Base64.encodeToString(buffer.toString().getBytes(),
                Base64.NO_WRAP | Base64.URL_SAFE)).substring(8, 24);
    }
}
