/*
 * Carries the outcome of an update check: a result code from the APK_CHECK_* constants with its
 * message and, when an update is found, details of the new version. The two-argument constructor
 * serves results that are only a code and a message, leaving the detail fields at Java defaults
 * (null, 0, false); the long constructor chains to it and then fills in the details. There are no
 * setters, so a built instance keeps its values.
 */
package cn.m4399.operate;

import cn.m4399.recharge.utils.common.FtnnRes;

public final class UpgradeInfo {

	/**
	 * Selects a full package or a patch; toString prints "patch" only for 1 and "apk" for any
	 * other value.
	 */
	public static final int UPGRADE_TYPE_APK = 0;
	public static final int UPGRADE_TYPE_PATCH = 1;

	/** 无需更新 */
	public static final int APK_CHECK_NO_UPDATE = 0;
	/** 需要更新 */
	public static final int APK_CHECK_NEED_UPDATE = 1;
	/** 参数错误 */
	public static final int APK_CHECK_PARAM_ERROR = 2;
	/** sdcard不存在、或者没有 */
	public static final int APK_CHECK_STORAGE_ERROR = 3;
	/** 本地md5错误 */
	public static final int APK_CHECK_APK_MD5 = 4;
	/** 检查接口错误或者服务器错误 */
	public static final int APK_CHECK_ERROR = 5;
	public static final int APK_CHECK_UNKNOWN_ERROR = 6;
	/**
	 * This is the code carried by InvalidUpgrade below.
	 */
	public static final int APK_CHECK_INVALID_CHECK = 7;
	/** 游戏被下线 */
	public static final int APK_CHECK_GAME_OFFLINE = 8;

	/**
	 * Shared result with code 7; its message is looked up from the string resources once, when the
	 * class is first loaded. OperateCenter.doCheck passes it to the callback instead of checking
	 * when the game info reports forced updates.
	 */
	public static UpgradeInfo InvalidUpgrade = new UpgradeInfo(APK_CHECK_INVALID_CHECK,
			FtnnRes.RStringStr("m4399_ope_update_invlid_check"));

	private int resultCode;
	private String resultMsg;

	private int upgradeType;
	private String versionName;
	/**
	 * Kept as a String like versionName, not as a number.
	 */
	private String versionCode;
	private String upgradeMsg;
	private String upgradeTime;
	private String upgradeSize;
	private String newApkSize;
	private boolean compel;
	private boolean haveLocalSrc;

	public UpgradeInfo(int resultCode, String resultMsg) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}

	public UpgradeInfo(int resultCode, String resultMsg, int upgradeType, String versionName, String versionCode,
			String upgradeMsg, String upgradeTime, String upgradeSize, String newApkSize, boolean isCompel,
			boolean haveLocalSrc) {
		this(resultCode, resultMsg);
		this.upgradeType = upgradeType;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.upgradeMsg = upgradeMsg;
		this.upgradeTime = upgradeTime;
		this.upgradeSize = upgradeSize;
		this.newApkSize = newApkSize;
		this.compel = isCompel;
		this.haveLocalSrc = haveLocalSrc;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public int getUpgradeType() {
		return upgradeType;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getUpgradeMsg() {
		return upgradeMsg;
	}

	public String getUpgradeTime() {
		return upgradeTime;
	}

	public String getUpgradeSize() {
		return upgradeSize;
	}

	public String getNewApkSize() {
		return newApkSize;
	}

	public boolean isCompel() {
		return compel;
	}

	public boolean haveLocalSrc() {
		return haveLocalSrc;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The size fields are labelled in megabytes here; each field is placed on its own line
		// after a newline.
		builder.append("Upgrade info : {").append("\nupgradeType: ")
				.append(upgradeType == UpgradeInfo.UPGRADE_TYPE_PATCH ? "patch" : "apk").append("\nversionName: ")
				.append(versionName).append("\nversionCode: ").append(versionCode).append("\nupgradeMsg: ")
				.append(upgradeMsg).append("\nupgradeTime: ").append(upgradeTime).append("\nupgradeSize(M): ")
				.append(upgradeSize).append("\nnewApkSize(M): ").append(newApkSize).append("\nisCompel: ").append(compel)
				.append("\nhaveLocalApk(Patch)").append(haveLocalSrc).append("}");
		return builder.toString();
	}
}
