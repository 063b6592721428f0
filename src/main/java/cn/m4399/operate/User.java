/*
 * Holds a user's id, name, nickname and state as strings, fixed at construction. The no-argument
 * constructor sets all four to empty strings, which OperateCenter.login passes to the callback
 * when the configuration is not yet loaded.
 */
package cn.m4399.operate;

/**
 * 用户类，用来封装用户信息
 * 
 */
public final class User {

	private String uid;
	private String name;
	private String nick;
	private String state;

	public User() {
		this.uid = "";
		this.name = "";
		this.nick = "";
		this.state = "";
	}

	public User(String uid, String name, String nick, String state) {
		this.uid = uid;
		this.name = name;
		this.nick = nick;
		this.state = state;
	}

	@Override
	public String toString() {
		return "User: [" + uid + ", " + name + ", " + nick + ", " + state + "]";
	}

	/**
	 * 获取用户id
	 *
	 * @return
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * 获取用户名
	 *
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取用户昵称
	 *
	 * @return
	 */
	public String getNick() {
		return nick;
	}

	/**
	 * 获取用户状态
	 *
	 * @return
	 */
	public String getState() {
		return state;
	}
}
