/*
 * Requests the game's configuration from the server and delivers it through a ConfigCallback. A
 * reply with code "100" and a result object is cached, copied field by field into SdkEnvironment
 * and its GameInfo, and then passed to onSuccess. Any other reply, or a network failure, goes to
 * loadConfig instead. loadConfig reports failure when preloading, and otherwise hands the last
 * cached result to onSuccess without copying it into SdkEnvironment again. The constructor reads
 * the phone number and IMSI once and reuses them for every request.
 */
package cn.m4399.operate.support;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigProvider {

    /**
     * A no-op default lets the handlers call callback without null checks; a non-null callback
     * given to requestConfig replaces it and stays in place for later requests.
     */
    private ConfigCallback callback = new ConfigCallback() {
        @Override
        public void onSuccess(JSONObject result) {
        }

        @Override
        public void onFailed() {
        }
    };

	private SdkEnvironment env;
	private String phone;
	private String imsi;

	public SdkConfigProvider(Context context) {
		env = SdkEnvironment.getInstance();
		phone = SystemUtils.getTelNum(context);
		imsi = SystemUtils.getImsi(context);
        // Created here although it is declared further down; cacheConfig and getCachedConfig
        // depend on it.
        onlineConfigStorage = new PropertyUtils(context, "ope_sdk", "online_config");
	}

	/**
     * 向服务器发起请求，用于保证sdk可用
     *
     * @param preload 是否预加载sdk的配置文件，true表示预加载
	 * @param callback 回调接口
	 */
	public void requestConfig(boolean preload, ConfigCallback callback) {
        // A null argument keeps the previous callback, so a request passing null reports to
        // whichever callback an earlier caller set.
        if (callback != null) {
            this.callback = callback;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", env.getJsonWithUid());
        params.put("phone", phone);
        params.put("imsi", imsi);
        FtnnLog.v("SdkConfigProvider", "init sdk: [ preload:  " + preload + ", params: " + params + "]");
        client.post("https://m.sdkapi.example/openapi/game-conf.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("SdkConfigProvider", "onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                if (response != null) {
                    String code = response.optString("code");
                    // Only an exact "100" together with a JSON object under "result" counts as
                    // success; e.g. a "100" whose result is a string, or a missing code (optString
                    // gives ""), falls back to the cache.
                    if (code.equals("100") && response.optJSONObject("result") != null) {
                        applyConfig(response);
                    } else {
                        loadConfig(preload);
                    }
                } else {
                    loadConfig(preload);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v("SdkConfigProvider", "onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                loadConfig(preload);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v("SdkConfigProvider", "onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                loadConfig(preload);
            }
        });
	}

    private void applyConfig(JSONObject response) {
        JSONObject resultJson = response.optJSONObject("result");
        if (resultJson != null) {
            // The result is cached before the two sub-objects are checked, so a reply that then
            // fails the check below is still served by a later non-preload fallback.
            cacheConfig(resultJson);
        }

        // operate_config
        JSONObject operateConfig = resultJson.optJSONObject("operate_config");
        // popwindow_config
        JSONObject popWindowConfig = resultJson.optJSONObject("popwindow_config");


        // Both objects must be present; if either is missing, onFailed is called and no
        // environment field is changed.
        if (operateConfig == null || popWindowConfig == null) {
            callback.onFailed();
            return;
        }

        // 初始化混服标识符
        String gameUnion = operateConfig.optString("game_union");
        //如果result中有game_union，则取最新的缓存起来
        if (!StringUtils.isEmpty(gameUnion)) {
            // Reached only for a non-empty value; optString returns "" for an absent key, so a
            // missing field keeps the stored identifier, and the same holds for the two below.
            env.setGameUnion(gameUnion);
        }

        // 初始化公共平台标识
        String clientId = operateConfig.optString("game_client_id");
        if (!StringUtils.isEmpty(clientId)) {
            env.setClientId(clientId);
        }

        // 初始化游戏名称
		String gameName = operateConfig.optString("game_name");
		if (!StringUtils.isEmpty(gameName)) {
			env.setGameName(gameName);
		}

        // 下载时的自动更新提示
        boolean forced = operateConfig.optInt("switch_auto_update") == 1;
        // Only the integer 1 enables it; an absent key reads as 0 and gives false.
        env.getGameInfo().setForced(forced);

        // //////////////////////////操作区///////////////////////////

        // forums_id
        int forumsId = StringUtils.str2Int(popWindowConfig.optString("game_forums_id"), -1);
        // Example: "12" gives 12, and an absent key ("") is passed to str2Int with -1 as the
        // fallback.
        env.getGameInfo().setForcumsId(forumsId);

        // gamestore_download_url
        String gameStoreUrl = popWindowConfig.optString("gamestore_download_url");
        // Stored even when empty, unlike the identifiers around it.
        env.setGameStoreUrl(gameStoreUrl);
        //如果result中有game_box_id，则取最新的缓存起来
        String gameBoxId = popWindowConfig.optString("game_box_id");
        // A non-empty box id must be numeric, because SdkEnvironment.setGameBoxId parses it with
        // Integer.parseInt.
        if (!StringUtils.isEmpty(gameBoxId)) {
            env.setGameBoxId(gameBoxId);
        }

        // switch_game_detail
        int detailSwitch = popWindowConfig.optInt("switch_game_detail", 0);
        // Absent switches default to 0.
        env.getGameInfo().setDetailSwitch(detailSwitch);

        // switch_game_gift
        int giftSwitch = popWindowConfig.optInt("switch_game_gift", 0);
        env.getGameInfo().setGiftSwitch(giftSwitch);

        // switch_game_strategy
        int strategySwitch = popWindowConfig.optInt("switch_game_strategy", 0);
        env.getGameInfo().setStrategySwitch(strategySwitch);

        // switch_pop_window
        boolean popWindowEnabled = popWindowConfig.optInt("switch_pop_window") == 1;
        env.getGameInfo().setNoticeEnabled(popWindowEnabled);

        FtnnLog.v("SdkConfigProvider", "After net config loaded: " + env);

        // The callback receives the whole result object, not just the two parts applied above.
        callback.onSuccess(resultJson);
    }

    private PropertyUtils onlineConfigStorage;

    private void loadConfig(boolean preload) {
        // 若是预加载的，直接回调失败；否则读取缓存的配置
        if (preload) {
            callback.onFailed();
        } else {
            // Any exception thrown while reading the cache, or by the callback itself, is printed
            // and not rethrown.
            try {
                JSONObject jsonObject = getCachedConfig();
                if (jsonObject != null) {
                    callback.onSuccess(jsonObject);
                } else {
                    callback.onFailed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void cacheConfig(JSONObject json) {
        onlineConfigStorage.setProperty("online_config", json.toString());
    }

    private JSONObject getCachedConfig() {
        // Returns null when nothing was cached or the cached text is not valid JSON, which
        // loadConfig reports as onFailed.
        String cachedJson = onlineConfigStorage.getProperty("online_config", null);
        if (cachedJson != null) {
            try {
                return new JSONObject(cachedJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public interface ConfigCallback {
        void onSuccess(JSONObject result);

        void onFailed();
    }
}
