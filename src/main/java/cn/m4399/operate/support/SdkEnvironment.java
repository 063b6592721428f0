/*
 * init must run before anything else: it opens two stores and builds the device, game and user
 * records, and until then those records are null and setProperty writes nothing. Reads go through
 * get, which prefers SharedPrefUtils and falls back to an older PropertyUtils file; writes go only
 * to SharedPrefUtils. The request JSON used by the network calls is built once into baseJson and
 * left unclosed. Setters that change a field embedded in it reset it to null, and the network type
 * is re-read and appended on every call.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.util.HashMap;

/**
 * 单例，用于保存sdk运行关键信息（设备信息、游戏信息和用户信息）， 是与服务器进行交互的基础数据。
 * 
 */
public class SdkEnvironment {

	static SdkEnvironment instance;
	private PropertyUtils propertyStorage;
	private SharedPrefUtils sharedPrefStorage;

	/**
	 * Read directly by PersonalMessageCenter when that class is first loaded.
	 */
	protected Context context;

	private String gameStoreUrl;
	/**
	 * Cached JSON prefix without its closing brace; null means it must be rebuilt from the current
	 * records.
	 */
	private StringBuilder baseJson;

	private boolean personalMessageUpdated = false;

	private SdkEnvironment() {
	}

	public static SdkEnvironment getInstance() {
		synchronized (SdkEnvironment.class) {
			if (instance == null) {
				instance = new SdkEnvironment();
			}
		}
		return instance;
	}

	private DeviceInfo deviceInfo = null;
	private GameInfo gameInfo = null;
	private UserInfo userInfo = null;

	/**
	 * Evaluated once, when the singleton is constructed, so the DEBUG value in the JSON does not
	 * follow later changes to the config.
	 */
	private boolean debugEnabled = OperateCenter.getInstance().getConfig()
			.isDebugEnabled();

	/**
	 * 初始化SdkEnvironment
	 * 
	 */
	public void init(Context ctx) {
		context = ctx;
		propertyStorage = new PropertyUtils(context, "ope_sdk", "device");
		sharedPrefStorage = new SharedPrefUtils(context, "device");
		// Device info is collected first; the game and user reads below use the stores opened just
		// above.
		collectDeviceInfo();
		collectGameInfo();
		collectUserInfo();
	}

	private void collectDeviceInfo() {
		String netType = SystemUtils.getActiveNetworkType(context);
		DisplayMetrics dm = SystemUtils.getResolution(context);

		deviceInfo = new DeviceInfo(netType, SystemUtils.getUniqueID(context),
				dm.widthPixels, dm.heightPixels, Build.MODEL, Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT),
				SystemUtils.getImsi(context), SystemUtils.getTelNum(context));
		FtnnLog.d("SDKEnvironment", "DeviceInfo inited: " + deviceInfo);
	}

	private void collectGameInfo() {
		String key = OperateCenter.getInstance().getConfig().getGameKey();
		PackageInfo packageInfo = SystemUtils.getPkgInfo(context);
		// Values set in neither store default to empty strings.
		gameInfo = new GameInfo(get("game_name", ""),
				packageInfo.packageName, packageInfo.versionName,
				packageInfo.versionCode, key, get(
						"CANAL_IDENTIFIER", ""), get(
						"game_union", ""), get(
						"client_id", ""));
		FtnnLog.d("SDKEnvironment", "GameInfo inited: " + gameInfo);
	}

	private void collectUserInfo() {
		String uid = get("UID", null);
		String state = get("state", null);
		String code = get("code", null);

		// 若用户信息尚未保存则读取旧存储文件
		if (uid == null || state == null
				|| code == null) {
			// If any of the three values is missing from both stores, all three are taken from the
			// older "device" property file instead, each defaulting to "".
			PropertyUtils oldProps = new PropertyUtils(context, "device",
					"device");
			uid = oldProps.getProperty("UID", "");
			state = oldProps.getProperty("state", "");
			code = oldProps.getProperty("code", "");
		}

		UserInfo userInfo = new UserInfo(state, code,
				get("USER_NAME", ""),
				get("NICK", ""), uid,
				get("bindedphone", ""),
				get("SERVER_SERIAL", "0"), "", "",
				get("account_type", "4399"));
		// setUserInfo writes the merged values back to SharedPrefUtils, so values found only in
		// the older files are carried forward.
		setUserInfo(userInfo);
		FtnnLog.d("SDKEnvironment", "UserInfo inited: " + userInfo);
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public GameInfo getGameInfo() {
		return gameInfo;
	}

	public void setCanalIdentifier(String canalIdentifier) {
		gameInfo.setCanalIdentifier(canalIdentifier);
		setProperty("CANAL_IDENTIFIER", canalIdentifier);
		// The channel identifier is embedded in baseJson, so the cache is dropped; client id, box
		// id, union and name are not embedded, so their setters need no reset.
		baseJson = null;
	}

	public void setClientId(String clientId) {
		gameInfo.setClientId(clientId);
		setProperty("client_id", clientId);
	}

	public void setGameBoxId(String boxIdStr) {
		// Throws NumberFormatException for a non-numeric id, before anything is stored.
		gameInfo.setChannelId(Integer.parseInt(boxIdStr));
		setProperty("game_box_id", boxIdStr);
	}

	public void setGameUnion(String gameUnion) {
		gameInfo.setGameUnion(gameUnion);
		setProperty("game_union", gameUnion);
	}

	public void setGameName(String gameName) {
		gameInfo.setName(gameName);
		setProperty("game_name", gameName);
	}

	public void setServer(String server) {
		userInfo.setServer(server);
		setProperty("SERVER_SERIAL", server);
		baseJson = null;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("USER_NAME", userInfo.getName());
		props.put("NICK", userInfo.getNick());
		props.put("UID", userInfo.getUid());
		props.put("state", userInfo.getState());
		props.put("code", userInfo.getCode());
		props.put("bindedphone", userInfo.getBindedPhone());
		props.put("account_type", userInfo.getAccountType());
		props.put("SERVER_SERIAL", userInfo.getServer());
		setProperties(props);
		// Drops the cached JSON, because it embeds the server value.
		baseJson = null;
	}

	public void clearUserInfo() {
		// Persisting empty strings works as a clear, because get treats an empty value as missing
		// and returns the default.
		setUserInfo(new UserInfo("", "", "", "", "", "", "0", "", "",
				"4399"));
	}


	private String buildBaseJson() {
		// Rebuilt only after an invalidation; e.g. after setServer("7"), the next call rebuilds
		// with SERVER_SERIAL "7".
		if (baseJson == null) {
			baseJson = new StringBuilder();
			// @formatter:off
			baseJson.append("{")
					.append("\"DEVICE_IDENTIFIER\":\"" + deviceInfo.getId() + "\",")
					.append("\"SCREEN_RESOLUTION\":\""+ deviceInfo.getWidth() + "*" + deviceInfo.getHeight() + "\",")
					.append("\"DEVICE_MODEL\":\"" + deviceInfo.getModel() + "\",")
					.append("\"DEVICE_MODEL_VERSION\":\"" + deviceInfo.getFirmwareVersion()+ "\",")
					.append("\"SYSTEM_VERSION\":\"" + deviceInfo.getAndroidVersion()+ "\",")
					.append("\"PLATFORM_TYPE\":\"" + DeviceInfo.getOsName() + "\",")
					.append("\"SDK_VERSION\":\"" + getSdkVersion() + "\",")
					.append("\"GAME_KEY\":\"" + gameInfo.getGameKey() + "\",")
					.append("\"CANAL_IDENTIFIER\":\"" + gameInfo.getCanalIdentifier() + "\",")
					.append("\"SERVER_SERIAL\":\"" + userInfo.getServer() + "\",")
					.append("\"GAME_VERSION\":\"" + gameInfo.getVersion() + "\",")
					.append("\"BID\":\"" + gameInfo.getPkgName() + "\",")
					.append("\"IMSI\":\"" + deviceInfo.getImsi() + "\",")
					.append("\"PHONE\":\"" + deviceInfo.getPhone() + "\",")
					.append("\"DEBUG\":\"" + String.valueOf(debugEnabled) + "\"")
			// @formatter:on
			;
		}
		// The network type is never cached, so each call reports the current connection.
		refreshNetworkType();
		return baseJson.toString().concat(",\"NETWORK_TYPE\":\"" + deviceInfo.getNetworkType() + "\"}");
	}

	/**
	 * 获取包含用户UID的基本sdk信息json字符串
	 */
	public String getBaseJsonWithUser() {
		// Called for its side effect of filling baseJson; the UID is appended to the unclosed
		// prefix, so this string has no NETWORK_TYPE field.
		buildBaseJson();
		assert baseJson != null;
		return baseJson.toString().concat(",\"UID\":\"" + userInfo.getUid() + "\"}");
	}

	/**
	 * 获取用户的Device参数（json字符串）
	 */
	public String getJsonWithUid() {
		String s = buildBaseJson();
		// The closed string from buildBaseJson ends with "}", and replace swaps it for the UID
		// field plus a new brace; e.g. ...,"NETWORK_TYPE":"wifi"} becomes
		// ...,"NETWORK_TYPE":"wifi","UID":"42"}.
		return s.replace("}", ",\"UID\":\"" + userInfo.getUid() + "\"}");
	}

	/**
	 * 获取包含指定UID的Device参数（json字符串）
	 */
	public String getJsonWithGivenUid(String uid) {
		String s = buildBaseJson();
		return s.replace("}", ",\"UID\":\"" + uid + "\"}");
	}

	@Override
	public String toString() {
		return "Device: \n" + getDeviceInfo().toString() + "\n"
				+ getGameInfo().toString() + "\n" + getUserInfo().toString();
	}

	private void refreshNetworkType() {
		String netType = SystemUtils.getActiveNetworkType(context);
		deviceInfo.setNetworkType(netType);
	}

	private String get(String key, String defaultValue) {
		// An empty string in SharedPrefUtils counts as missing; e.g. "" there and "x" in the
		// property file yields "x", and empty in both yields defaultValue.
		String property = sharedPrefStorage.getProperty(key, null);
		if (StringUtils.isEmpty(property)) {
			property = propertyStorage.getProperty(key, null);
		}
		return StringUtils.isEmpty(property) ? defaultValue : property;
	}

	private void setProperty(String key, String value) {
		// Writes are dropped without notice before init.
		if (sharedPrefStorage != null) {
			sharedPrefStorage.setProperty(key, value);
		}
	}

	private void setProperties(HashMap<String, String> props) {
		if (sharedPrefStorage != null && props != null) {
			sharedPrefStorage.setProperties(props);
		}
	}

	/*
	 * 获得当前SDK的版本号
	 */
	public String getSdkVersion() {
		return "2.3.0.4";
	}

	public String getGameStoreUrl() {
		return gameStoreUrl;
	}

	public void setGameStoreUrl(String gameStoreUrl) {
		this.gameStoreUrl = gameStoreUrl;
	}

	public boolean isPersonalMessageUpdated() {
		return personalMessageUpdated;
	}

	public void setPersonalMessageUpdated(boolean updated) {
		this.personalMessageUpdated = updated;
	}

}
