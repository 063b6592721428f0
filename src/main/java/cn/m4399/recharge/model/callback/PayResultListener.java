/*
 * Single-method callback through which a PayResult is delivered to a listener.
 */
package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.model.PayResult;

public interface PayResultListener {
    void onPayResult(PayResult result);
}
