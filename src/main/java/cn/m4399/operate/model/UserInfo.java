/*
 * Carries a logged-in user's account data between components. It can be built from a login JSON
 * reply, from explicit values, or from a Parcel, and turned into a User or a copy. The
 * explicit-value constructor passes the account type through normalizeAccountType. The JSON
 * constructor instead copies the account type from the current SdkEnvironment user rather than
 * from the reply. Parcel reading and writing use the same ten-field order.
 */
package cn.m4399.operate.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.operate.User;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * 缓存用户信息的类
 * 
 */
public class UserInfo implements Parcelable {
	private String state;
	private String code;
	private String name;
	private String nick;
	private String uid;
	private String bindedPhone;
	private String server;
	private String avatar;
	private String accessToken;
	private String accountType;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a new object through copy rather than Object.clone; the class does not implement
		// Cloneable.
		return copy();
	}

	public UserInfo(String state, String code, String name, String nick, String uid,
			String bindedPhone, String server, String avatar, String accessToken,
			String accountType) {
		// Goes through the setters, and only setAccountType changes its input.
		this.setState(state);
		this.setCode(code);
		this.setName(name);
		this.setNick(nick);
		this.setUid(uid);
		this.setBindedPhone(bindedPhone);
		this.setServer(server);
		this.setAvatar(avatar);
		this.setAccessToken(accessToken);
		this.setAccountType(accountType);
	}
	
	public UserInfo(JSONObject oLogin, String server) {
		this.state = oLogin.optString("state");
		this.code = oLogin.optString("code");
		// isNull is true for a missing key or a JSON null, and both become "", so the name never
		// holds the text "null".
		this.name = (oLogin.isNull("username")) ? "" : oLogin.optString("username");
		this.nick = (oLogin.isNull("nick")) ? "" : oLogin.optString("nick", "");
		// uid, state, code and the access token have no isNull check; optString gives "" only for
		// a missing key.
		this.uid = oLogin.optString("uid");
		this.bindedPhone = (oLogin.isNull("bindedphone")) ? "" : oLogin.optString("bindedphone");
		this.avatar = (oLogin.isNull("avatar_middle")) ? "" : oLogin.optString("avatar_middle");
		this.accessToken = oLogin.optString("access_token");
		// Comes from the environment's current user through getAccountType, so an empty value
		// there arrives as "unknow"; it is not normalized here.
		this.accountType = SdkEnvironment.getInstance().getUserInfo().getAccountType();
		this.server = server;
	}
	
	@SuppressLint("DefaultLocale")
	private String normalizeAccountType(String accountType) {
		// Case-insensitive match against a fixed set, e.g. "QQ" gives "qq", "Weibo" gives "weibo",
		// and anything else gives "unknow".
		return accountType.toLowerCase().equals("4399") ? "4399" : 
			accountType.toLowerCase().equals("qq") ? "qq" : 
				accountType.toLowerCase().equals("weibo") ? "weibo" : "unknow";
	}
	
    // 从Parcel中还原用户信息
	public UserInfo(Parcel s) {
		// Must read in exactly the order writeToParcel writes, since Parcel strings are
		// positional.
		this.state = s.readString();
		this.code = s.readString();
		this.name = s.readString();
		this.nick = s.readString();
		this.uid = s.readString();
		this.bindedPhone = s.readString();
		this.server = s.readString();
		this.avatar = s.readString();
		this.accessToken = s.readString();
		this.accountType = s.readString();
	}

	public UserInfo copy() {
		// Goes through the main constructor, so accountType is normalized again;
		// already-normalized values map to themselves.
		return new UserInfo(this.state, this.code, this.name, this.nick, this.uid,
				this.bindedPhone, this.server, this.avatar, this.accessToken, this.accountType);
	}
	
	public User toUser() {
		// Builds the same User as asUser, from uid, name, nick and state.
		return new User(uid, name, nick, state);
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBindedPhone() {
		return bindedPhone;
	}

	public void setBindedPhone(String bindedPhone) {
		this.bindedPhone = bindedPhone;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * 使用UserInfo用户的构造方法
	 */
	public User asUser() {
		return new User(uid, name, nick, state);
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public String getAccountType() {
		// A null or empty stored type reads as "unknow"; toString uses this getter too.
		return StringUtils.isEmpty(accountType) ? "unknow" : accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = normalizeAccountType(accountType);
	}
	
	/**
	 * 打印调试信息
	 */
	public String toString() {
		return "UserInfo: [" + getState() + ", " + getCode() + ", " + getName() + ", " + getNick()
				+ ", " + getUid() + ", " + getBindedPhone() + ", " + getServer() 
				+ ", " + getAvatar() + ", " + getAccessToken() + "," + getAccountType() + "]";
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel, hence 0.
		return 0;
	}

	/**
	 * 写入到内存对象流中
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(state);
		out.writeString(code);
		out.writeString(name);
		out.writeString(nick);
		out.writeString(uid);
		out.writeString(bindedPhone);
		out.writeString(server);
		out.writeString(avatar);
		out.writeString(accessToken);
		out.writeString(accountType);
	}
}
