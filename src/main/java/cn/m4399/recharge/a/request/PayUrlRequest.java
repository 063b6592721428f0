/*
 * Request that reads the "url" field from the reply, using the same api endpoint as the
 * one-argument PayNotifyRequest.
 */
package cn.m4399.recharge.a.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class PayUrlRequest extends ApiRequest<String> {

    @Override
    public String parseResponse(JSONObject json) {
        return parseUrl(json);
    }

    public PayUrlRequest(RequestParams p) {
        super("https://m.payment.example/pay/sdk_pay_notify.php?ac=api", p);
    }

    public String parseUrl(JSONObject json) {
        // A null reply gives null. A reply without "url" gives the empty string, which is the
        // optString default.
        if (json != null) {
            return json.optString("url");
        }
        return null;
    }

    @Override
    public void onFinish(boolean ok, int code) {

    }
}
