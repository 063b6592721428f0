/*
 * Static lookup table from integer result codes to user-facing strings, filled once when the class
 * is first loaded. Each value is whatever FtnnRes.RStringStr returns for the resource name written
 * beside that code.
 */
package cn.m4399.operate.support;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

public class ResultMessages {
	/**
	 * Callers look up messages.get(code), which returns null for any code not listed here, e.g. 3.
	 */
	public static SparseArray<String> messages = new SparseArray<String>();
	static {
		// The insertion order here does not matter, because SparseArray keeps its keys sorted
		// internally.
		messages.put(-2,
				FtnnRes.RStringStr("m4399_ope_no_network"));
		messages.put(16,
				FtnnRes.RStringStr("m4399_ope_login_success"));
		messages.put(25,
				FtnnRes.RStringStr("m4399_ope_login_failed_error_known"));
		messages.put(17,
				FtnnRes.RStringStr("m4399_ope_sdk_login_failed_unable_access_oauth2"));
		messages.put(19,
				FtnnRes.RStringStr("m4399_ope_login_error_key"));
		messages.put(20,
				FtnnRes.RStringStr("m4399_ope_login_already_login"));
		messages.put(21,
				FtnnRes.RStringStr("m4399_ope_checking_error_not_inited"));
		messages.put(18,
				FtnnRes.RStringStr("m4399_ope_login_failed_user_cancelled"));
		messages.put(32,
				FtnnRes.RStringStr("m4399_ope_logout_success"));
		messages.put(33,
				FtnnRes.RStringStr("m4399_ope_logout_failed_repeated"));
		messages.put(2,
				FtnnRes.RStringStr("m4399_ope_logout_failed_not_logging"));
		messages.put(35,
				FtnnRes.RStringStr("m4399_ope_logout_failed_error_unknown"));
		messages.put(48,
				FtnnRes.RStringStr("m4399_ope_sdk_update_success"));
		messages.put(49,
				FtnnRes.RStringStr("m4399_ope_update_result_no_update"));
		messages.put(50,
				FtnnRes.RStringStr("m4399_ope_update_result_user_canclled"));
		messages.put(51,
				FtnnRes.RStringStr("m4399_ope_update_result_update_now"));
		messages.put(52,
				FtnnRes.RStringStr("m4399_ope_update_result_download_success"));
		messages.put(53,
				FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
		messages.put(54,
				FtnnRes.RStringStr("m4399_ope_update_result_download_error"));
		messages.put(66,
				FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
		messages.put(69,
				FtnnRes.RStringStr("m4399_ope_pay_failed_fetch_token"));
	}
}
