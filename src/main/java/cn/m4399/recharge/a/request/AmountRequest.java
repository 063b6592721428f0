/*
 * Request whose parsed result is the user's available balance as a string. parseAmount reads
 * u_avallable_amount inside the "amount" object. It falls back to "0.00" when either the object or
 * the field is missing, and onFinish does nothing.
 */
package cn.m4399.recharge.a.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class AmountRequest extends ApiRequest<String> {

    @Override
    public String parseResponse(JSONObject json) {
        return parseAmount(json);
    }

    public AmountRequest(RequestParams p) {
        super("https://m.payment.example/pay/sdk_pay_notify.php?ac=amount", p);
    }

    public String parseAmount(JSONObject json) {
        String avail = "0.00";
        JSONObject ga = json.optJSONObject("amount");
        if (ga != null) {
            avail = ga.optString("u_avallable_amount", "0.00");
        }
        return avail;
    }

    @Override
    public void onFinish(boolean ok, int code) {

    }
}
