/*
 * Groups payment codes into fixed sets: the SMS codes, the three fallback codes and the card
 * payment codes, which include those three. The fallback codes are kept both as an ordered array
 * and as a set. primarySmsCode stays -1 until assigned.
 */
package cn.m4399.recharge.paycore;

import java.util.HashSet;

public final class PayKeyCodes {
	public static int primarySmsCode = -1;

	public static HashSet<Integer> smsCodes = new HashSet<Integer>();
	static {
		smsCodes.add(79);
		smsCodes.add(84);
		smsCodes.add(80);
	}
	public static int[] fallbackCodes = { 73, 74, 75 };
	public static HashSet<Integer> localCodes = new HashSet<Integer>();
	static {
		localCodes.add(73);
		localCodes.add(74);
		localCodes.add(75);
	}

	public static HashSet<Integer> cardPayCodes = new HashSet<Integer>();
	static {
		cardPayCodes.add(73);
		cardPayCodes.add(74);
		cardPayCodes.add(75);
		cardPayCodes.add(72);
		cardPayCodes.add(222);
	}
}
