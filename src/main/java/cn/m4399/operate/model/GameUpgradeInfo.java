/*
 * Parses one upgrade entry from server JSON and checks the upgrade directory for files from an
 * earlier download. The constructor fills the fields, chooses full-apk or patch mode from whether
 * "patch" is empty, builds the local file path from the package name, and then validates. An apk
 * on disk counts only if the package manager can read it, its version code matches and its MD5
 * equals the server's. When no valid apk exists and the .upgrade_meta file does not hold the
 * expected MD5, the target file and the meta file are deleted; for a patch, the apk is deleted
 * too.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.utils.Md5Utils;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * 游戏升级信息
 */
public class GameUpgradeInfo implements Serializable {
	private String gameId; // 游戏ID
	private String packageName; // 游戏的包名
	private String version; // 游戏新版的版本号
	private int versionCode; // 游戏新版的内部版本号
	private String releaseDate; // 游戏新版的发布时间
	private String updateInfo; // 版本更新信息
	/**
	 * isCompel treats only the exact value 1 as a forced upgrade.
	 */
	private int compel;
	private String md5File; // apk文件MD5
	private String apkSize; // apk文件大小
	private long sizeByte; // apk字节数
	private String downUrl; // apk下载地址
	private String patch; // patch文件名
	private String patchSize; // 升级文件大小
	private String patchMd5;// patch文件MD5
	private String apkPath; // 本地新版APK的保存路径
	private String baseDir; // 本地存放app文件目录
	private int upgradeType; // 升级类型：0 完整apk，1 patch
	
	private boolean haveLocalApk = false;

	/**
	 * 版本升级信息
	 * 
	 * @param baseDir
	 *            保存目录
	 * @param json
	 *            信息
	 */
	public GameUpgradeInfo(String baseDir, JSONObject json) {
		this.gameId = json.optString("id");
		this.packageName = json.optString("packag");
		this.version = json.optString("version");
		this.versionCode = json.optInt("versioncode");
		this.releaseDate = FtnnTimeUtils.formatDate(json.optInt("dateline"));
		this.compel = json.optInt("is_compel");
		this.updateInfo = json.optString("update_info");
		this.md5File = json.optString("md5_file");
		this.apkSize = json.optString("size");
		this.sizeByte = json.optInt("size_byte");
		this.downUrl = json.optString("downurl");
		this.patch = json.optString("patch");
		this.patchSize = json.optString("patchSize");
		this.patchMd5 = json.optString("patchMd5");
		this.baseDir = baseDir;

		// Must run before buildApkPath, which picks the file extension from isPatch.
		resolveUpgradeType();
		buildApkPath(baseDir);
		
		if (isPatch()) {
			verifyPatch(apkPath);
		} else {
			// A full-apk upgrade checks the .apk path directly; the patch branch checks the apk
			// beside the patch file instead.
			haveLocalApk = isLocalApkValid(apkPath);
			// A file that is not a valid apk is kept only when .upgrade_meta holds this release's
			// MD5; otherwise it and the meta file are removed.
			if (!haveLocalApk && !isMd5Matching(md5File)) {
				cleanPath(apkPath);
			}
		}
	}

	public int getUpgradeType() {
		return upgradeType;
	}

	public boolean isPatch() {
		return upgradeType == 1;
	}

	public long getSizeByte() {
		return sizeByte;
	}

	public boolean isHaveLocalApk() {
		return haveLocalApk;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public final String getMd5File() {
		return md5File;
	}

	public final String getPatchMd5() {
		return patchMd5;
	}

	public final String getDownUrl() {
		return downUrl;
	}

	public final String getPatch() {
		return patch;
	}

	public final String getApkPath() {
		return apkPath;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public final String getVersion() {
		return version;
	}

	public final String getReleaseDate() {
		return releaseDate;
	}

	public boolean isCompel() {
		return compel == 1;
	}

	public final String getUpdateInfo() {
		return updateInfo;
	}

	public final String getPatchSize() {
		return patchSize;
	}

	public final String getApkSize() {
		return apkSize;
	}

	private void resolveUpgradeType() {
		upgradeType = StringUtils.isEmpty(patch) ? 0 : 1;
	}

	private void buildApkPath(String filePath) {
		String apkExt = isPatch() ? ".apk.patch" : ".apk";
		// Only the last path segment of the package name is used, e.g. "com.example.game" in "/d"
		// gives "/d/com.example.game.apk", or ".apk.patch" in patch mode.
		String apkName = new File(packageName).getName();
		this.apkPath = filePath + "/" + apkName + apkExt;
	}

	private boolean isLocalApkValid(String path) {
		File apkFile = new File(path);
		if (apkFile == null || !apkFile.exists())
			return false;
		
		// Return null if the file doesn't contain a valid apk.
		Context context = OperateCenter.getInstance().getConfig().getAppContext();
		// Yields null for a file that is not a parsable apk, which fails the check before any
		// hashing.
		PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(path, 0);
		if (pkgInfo == null || pkgInfo.versionCode != versionCode)
			return false;
		
		// The costly full-file hash is computed only after the version code has matched.
		String localApkMd5 = Md5Utils.md5(apkFile);
		FtnnLog.v("GameUpgradeInfo", "localApkMd5: " + localApkMd5 + ", onlineApkMd5: " + md5File);

		return md5File.equals(localApkMd5);
	}

	private void verifyPatch(String patchPath) {
		// Removes ".patch" to reach the sibling full apk, e.g. "/d/pkg.apk.patch" becomes
		// "/d/pkg.apk"; a valid apk there sets haveLocalApk.
		String localApkPath = patchPath.replace(".patch", "");
		haveLocalApk = isLocalApkValid(localApkPath);
		if (!haveLocalApk && !isMd5Matching(patchMd5)) {
			cleanPath(patchPath);
			cleanPath(localApkPath);
		}
	}

	private void cleanPath(String path) {
		deleteWithMeta(new File(path));
	}

	private void deleteWithMeta(File file) {
		if (file != null && file.exists())
			file.delete();

		// Every deletion also removes the shared .upgrade_meta, so the second cleanPath call in
		// verifyPatch finds it already gone.
		File meta = new File(baseDir + "/" + ".upgrade_meta");
		if (meta != null && meta.exists())
			meta.delete();
	}
	
	private boolean isMd5Matching(String md5) {
		if (md5 == null)
			return false;
		
		File meta = new File(baseDir + "/" + ".upgrade_meta");
		String localMd5 = FtnnIOUtils.readFile(meta);
		FtnnLog.v("GameUpgradeInfo", "md5: localMd5 = " + md5 + ": " + localMd5);
		
		// The meta file's contents must equal the expected MD5 exactly, with no trimming or case
		// folding.
		return md5.equals(localMd5);
	}
	
	@Override
	public String toString() {
		return "GameUpgradeInfo: [" + gameId + ", " + packageName + ", " + version + ", "
				+ versionCode + ", " + releaseDate + ", (update info)" + updateInfo + ", (isCompel)"
				+ compel + ", " + md5File + "," + downUrl + "," + apkSize + "," + sizeByte
				+ ", (haveLocalApk)" + haveLocalApk + ", " + patchMd5 + "," + patchSize + ", "
				+ patch + ", " + apkPath + "]";
	}
}
