/*
 * Request whose parsed result is the JSON reply itself, returned unchanged by extractResult. One
 * constructor takes any URL, the other uses the fixed api endpoint, and onFinish does nothing.
 */
package cn.m4399.recharge.a.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class PayNotifyRequest extends ApiRequest<JSONObject> {

    @Override
    public JSONObject parseResponse(JSONObject json) {
        return extractResult(json);
    }

    public PayNotifyRequest(String url, RequestParams p) {
        super(url, p);
    }

    public PayNotifyRequest(RequestParams p) {
        super("https://m.payment.example/pay/sdk_pay_notify.php?ac=api", p);
    }

    public JSONObject extractResult(JSONObject json) {
        return json;
    }

    @Override
    public void onFinish(boolean ok, int code) {

    }
}
