package cn.m4399.recharge.model.callback;

/**
 * What the pay web page reports: a result, or the display url to fetch the result from.
 */
public interface WebPayCallback {
    void onPayResult(int resultCode, String resultFor);

    void onDisplayPage(String url);
}
