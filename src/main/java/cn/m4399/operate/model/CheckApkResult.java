/*
 * Turns a version-check server reply into a result code, a message and, when an update exists, a
 * GameUpgradeInfo, then converts these into an UpgradeInfo for callers. The JSON constructor picks
 * a branch from the reply's "code" string. The "latest" branch also deletes .apk, .patch and
 * meta-suffixed files from the upgrade directory. The "update" branch hands the "result" object
 * and that directory to GameUpgradeInfo, which inspects local files. toUpgradeInfo reads only the
 * stored fields, so it reflects whichever constructor ran.
 */
package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;

import org.json.JSONObject;

/**
 * 版本检测类
 */
public class CheckApkResult {
	/**
	 * Server codes are compared as strings and mapped to local result codes: 101 gives 0, 100
	 * gives 1, 87 gives 2, 86 gives 8, anything else gives 5.
	 */
	private final String codeLatest = "101";
	private final String codeUpdate = "100";
	/** 没有检测到应用该应用 */
	private final String codeNoApk = "87";
	/** 游戏被下线 */
	private final String codeUnusable = "86";

	/**
	 * Stays -1 only with the no-argument constructor; every JSON branch assigns it.
	 */
	private int resultCode = -1;
	private String message = "";
	private GameUpgradeInfo gameUpgrade = null;

	public CheckApkResult() {
	}

	public CheckApkResult(int code, String messageKey) {
		this.resultCode = code;
		// The message is a resource string looked up by key, not text from the server.
		this.message = FtnnRes.RStringStr(messageKey);
	}

	/**
	 * 解析JSON
	 * 
	 * @param upgradePath
	 *            版本升级所在文件目录路径
	 * @param oResult
	 *            json对象
	 */
	public CheckApkResult(String upgradePath, JSONObject oResult) {
		// optString gives "" for a missing code, which matches no constant and so falls through to
		// the error branch.
		final String code = oResult.optString("code");
		final String msg = oResult.optString("message");
		// Null when "result" is absent or not an object.
		final JSONObject upJson = oResult.optJSONObject("result");

		if (codeLatest.equals(code)) { // 最新版
			resultCode = UpgradeInfo.APK_CHECK_NO_UPDATE;
			message = msg;
			deleteOldFiles(upgradePath);
		} else if (codeUpdate.equals(code)) { // 有新版
			resultCode = UpgradeInfo.APK_CHECK_NEED_UPDATE;
			message = msg;
			gameUpgrade = new GameUpgradeInfo(upgradePath, upJson);
		} else if (codeNoApk.equals(code)) { // 没有检测到应用
			resultCode = 2;
			message = msg;
		} else if (codeUnusable.equals(code)) { // 下线
			resultCode = UpgradeInfo.APK_CHECK_GAME_OFFLINE;
			message = msg;
			// A non-null nested message is appended to the offline message, e.g. "offline" and
			// "maintenance" give "offline, maintenance".
			if (upJson != null && !upJson.isNull("message"))
				message += ", " + upJson.optString("message");
		} else { // 获取新版本出错
			resultCode = UpgradeInfo.APK_CHECK_ERROR;
			// Whatever the server sent is discarded here in favour of a local resource string.
			message = FtnnRes.RStringStr("m4399_ope_update_result_check_error");
		}
	}

	/**
	 * 删除文件夹内，所有apk和patch文件,同时该目录将会成为一个下载目录
	 * 
	 * @param codePath
	 *            版本升级所在文件目录路径
	 */
	private void deleteOldFiles(String codePath) {
		File path = new File(codePath);
		// listFiles returns null when the path is missing or not a directory: nothing to delete.
		File[] files = path.listFiles();
		if (files == null) {
			return;
		}
		File file = null;
		for (int i = 0; i < files.length; i++) {
			file = files[i];
			if (file.isFile()) {
				String filename = file.getPath();
				// Tests the suffix of the full path, so ".upgrade_meta" is caught by the "meta"
				// test along with any other name ending in meta.
				if (filename.endsWith(".patch") || filename.endsWith(".apk")
						|| filename.endsWith("meta")) {
					file.delete();
				}
			}
		}
	}

	public int getResultCode() {
		return resultCode;
	}

	public GameUpgradeInfo getGameUpgradeInfo() {
		return gameUpgrade;
	}

	public UpgradeInfo toUpgradeInfo() {

		// Every branch except the update one leaves gameUpgrade null, so only the code and message
		// are carried.
		if (gameUpgrade == null)
			return new UpgradeInfo(resultCode, message);

		// For a patch upgrade the displayed size is the patch size, while the full apk size is
		// still passed as a separate argument.
		String thisSize = (gameUpgrade.isPatch()) ? gameUpgrade.getPatchSize()
				: gameUpgrade.getApkSize();
		boolean isForceUpgrade = gameUpgrade.isCompel();
		boolean hasLocalApk = gameUpgrade.isHaveLocalApk();
		return new UpgradeInfo(resultCode, message, gameUpgrade.getUpgradeType(),
				gameUpgrade.getVersion(), String.valueOf(gameUpgrade.getVersionCode()), 
				gameUpgrade.getUpdateInfo(), gameUpgrade.getReleaseDate(), thisSize,
				gameUpgrade.getApkSize(), isForceUpgrade, hasLocalApk);
	}

	@Override
	public String toString() {
		return "CheckApkResult: [ " + resultCode + ", " + message + ", " + gameUpgrade + "]";
	}
}
