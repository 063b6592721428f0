/*
 * Holds a game's identity values from the constructor, plus settings that arrive later through
 * setters: a channel id, a forum id, three feature switches, a forced flag and a notice flag.
 * Nothing validates or derives values. The one exception is toString, which reports the forum id
 * as a boolean.
 */
package cn.m4399.operate.model;

import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * 游戏的基本信息类。
 */
public class GameInfo {
	private String name;
	private String pkgName;
	private String version;
	private int versionCode;
	private String gameKey;
	private String canalIdentifier;
	/**
	 * Ids and switches default to -1 until set; toString treats a forum id above 0 as enabled.
	 */
	private int channelId = -1;

	/**
	 * Set by the constructor and also replaceable through setGameUnion.
	 */
	private String gameUnion;
	
	/**
	 * The only field whose setter logs the new value.
	 */
	private int forcumsId = -1;
	private int detailSwitch = -1;
	private int giftSwitch = -1;
	private int strategySwitch = -1;
	
	private boolean forced;
	
	private boolean noticeEnabled;
	private String clientId;
	
	/**
	 * @param gameName
	 *            游戏名称
	 * @param pkgName
	 *            游戏包名
	 * @param version
	 *            游戏版本
	 */
	public GameInfo(String gameName, String pkgName, String version, int versionCode,
			String gameKey, String canalIdentifier, String gameUnion, String clientId) {
		// Channel, the forum id, the three switches, forced and noticeEnabled stay at their
		// defaults until set separately.
		super();
		this.name = gameName;
		this.pkgName = pkgName;
		this.version = version;
		this.versionCode = versionCode;
		this.gameKey = gameKey;
		this.canalIdentifier = canalIdentifier;
		this.gameUnion = gameUnion;
		this.clientId = clientId;
	}

	/**
	 * Returns -1 until setChannelId runs.
	 */
	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getVersion() {
		return version;
	}
	
	public String getGameKey() {
		return this.gameKey;
	}

	public String getGameUnion() {
		return this.gameUnion;
	}
	
	public void setGameUnion(String gameUnion) {
		this.gameUnion = gameUnion;
	}
	
	public String getCanalIdentifier() {
		return this.canalIdentifier;
	}
	
	public void setCanalIdentifier(String canalIdentifier) {
		this.canalIdentifier = canalIdentifier;
	}

	public int getVersionCode() {
		return versionCode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GameInfo: [").append(name);
		sb.append(", ").append(pkgName);
		sb.append(", ").append(version);
		
		// versionCode, channelId and the three switches are not printed.
		sb.append(", ").append(gameKey);
		sb.append(", ").append(gameUnion);
		sb.append(", ").append(canalIdentifier);
		
		// Printed as a flag: e.g. 12 prints true, while the default -1 or 0 prints false.
		sb.append(", ").append((forcumsId > 0));
		sb.append(", ").append(clientId);
		sb.append(", ").append(forced);
		sb.append(", ").append(noticeEnabled);
		
		sb.append("]");
		
		return sb.toString();
	}
	
	public void setForcumsId(int id) {
		FtnnLog.v("GameInfo", "setForcums ID " + id);
		forcumsId = id;
	}

	/**
	 * The switches start at -1, which callers can tell apart from any value the server sends.
	 */
	public int getDetailSwitch() {
		return detailSwitch;
	}

	public void setDetailSwitch(int detailSwitch) {
		this.detailSwitch = detailSwitch;
	}

	public int getStrategySwitch() {
		return strategySwitch;
	}

	public void setStrategySwitch(int strategySwitch) {
		this.strategySwitch = strategySwitch;
	}

	public int getGiftSwitch() {
		return giftSwitch;
	}

	public void setGiftSwitch(int giftSwitch) {
		this.giftSwitch = giftSwitch;
	}
	
	public int getForcumsId() {
		return this.forcumsId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public boolean isNoticeEnabled() {
		return noticeEnabled;
	}

	public void setNoticeEnabled(boolean noticeEnabled) {
		this.noticeEnabled = noticeEnabled;
	}
}
