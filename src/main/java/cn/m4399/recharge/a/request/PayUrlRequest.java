package cn.m4399.recharge.a.request;

import cn.m4399.recharge.thirdparty.http.RequestParams;

import org.json.JSONObject;

public class PayUrlRequest extends ApiRequest {

    @Override
    public Object parseResponse(JSONObject json) {
        return parseUrl(json);
    }

    public PayUrlRequest(RequestParams p) {
        super("http://m.payment.example/pay/sdk_pay_notify.php?ac=api", p);
    }

    public String parseUrl(JSONObject json) {
        if (json != null) {
            return json.optString("url");
        }
        return null;
    }

    @Override
    public void onFinish(boolean ok, int code) {

    }
}
