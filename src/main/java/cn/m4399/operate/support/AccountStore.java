/*
 * Keeps a most-recent-first list of account names, stored as one comma-joined string under the
 * "accounts" key of a PropertyUtils store. init must run before any other call, because the
 * storage object is only created there. addAccount moves a name to the front and trims the list,
 * removeAccount drops every copy of a name, and getAccounts splits the stored string back into an
 * array.
 */
package cn.m4399.operate.support;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;

public class AccountStore {
	private static AccountStore instance;
	private PropertyUtils accountStorage;

	private AccountStore() {
	}

	public static AccountStore getInstance() {
		synchronized (AccountStore.class) {
			if (instance == null) {
				instance = new AccountStore();
			}
		}
		return instance;
	}

	public AccountStore init(Context context) {
		accountStorage = new PropertyUtils(context, "ope_sdk", "accounts");
		return this;
	}

	/**
	 * 向存储中添加账号
	 */
	public void addAccount(String userName) {
		String[] accounts = getAccounts();
		if (accounts != null) {
			int count = 0;
			// 为保持上次的登录账号处于第一位，需要设置存储账号的个数，第一位预留给新登录的账号
			String accountStr = userName;
			for (int i = 0; i < accounts.length; i++) {
				// The new name takes the first slot and count caps the rest at four, so at most
				// five names are kept; e.g. stored "a,b,c,d,e" plus "f" saves "f,a,b,c,d", while
				// plus "c" saves "c,a,b,d,e".
				if (!userName.equals(accounts[i]) && count < 4) {
					accountStr += "," + accounts[i];
					count++;
				}
			}
			saveAccounts(accountStr);
		} else {
			// 该账号是第一次登录
			saveAccounts(userName);
		}
	}

	/**
	 * 删除该用户名对应的本地存储账号
	 * 
	 * @param userName
	 *            用户名
	 * @return true表示删除成功；false--删除失败
	 */
	public boolean removeAccount(String userName) {
		String[] accounts = getAccounts();
		if (accounts != null) {
			String accountStr = "";
			int index = -1;
			for (int i = 0; i < accounts.length; i++) {
				if (userName.equals(accounts[i])) {
					index = i;
				} else {
					if (accountStr.length() != 0) {
						accountStr += "," + accounts[i];
					} else {
						accountStr = accounts[i];
					}
				}
			}
			// The list is rewritten even when the name was absent; index only records whether some
			// copy was found.
			saveAccounts(accountStr);
			return index != -1;
		}
		return false;
	}

	/**
	 * 将已经存在的账号列表按照一定的分隔符转为字符串进行存储
	 */
	private void saveAccounts(String accountStr) {
		accountStorage.setProperty("accounts", accountStr);
	}

	/**
	 * 从properties中得到存在的账号列表
	 */
	public String[] getAccounts() {
		String accountList = accountStorage.getProperty("accounts", null);
		// A missing or empty value yields null rather than an empty array, which is why the
		// callers above test for null.
		if (accountList != null && accountList.length() != 0) {
			return accountList.split(",");
		}
		return null;
	}

	/**
	 * 从敲定property中获得所有的账号，不作分割
	 */
	public String getAccountsString() {
		// Returns the raw joined string, without the null check and splitting that getAccounts
		// applies.
		return accountStorage.getProperty("accounts");
	}
}
