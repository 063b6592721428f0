/*
 * Contract for validating pay input: checkOrder takes an order and channel id, checkAmount takes a
 * range string and an amount, and each returns true when accepted.
 */
package cn.m4399.recharge.a.checker;

import android.content.Context;

import cn.m4399.recharge.model.Order;

public interface InputChecker {

    boolean checkOrder(Context c, Order order, int channelId);

    boolean checkAmount(Context c, String rangeAmount, String amount);
}
