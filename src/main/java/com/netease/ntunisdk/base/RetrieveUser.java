/*
 * Registers this device with a remote user-retrieval service and reports the logged-in user to it,
 * but only when the RETRIEVE_USER property equals 1. requestRetrieveUser4Device asks the server
 * for a device id and key and stores them in private SharedPreferences if none are stored yet.
 * requestRetrieveUser4Config asks whether binding is enabled and, if a pair is stored, opens a
 * bind page through a VIEW intent. requestRetrieveUser4Login AES-encrypts the user's id, name and
 * grade with the stored key and sends them as hex. The stored pair is the shared state, so Config
 * and Login do nothing until a Device call has stored a non-empty pair.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.NetUtil;
import com.netease.ntunisdk.base.utils.WgetDoneCallback;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RetrieveUser {
    private static final String TAG = "UniSDK RetrieveUser";
    /**
     * Read once when the class loads, from the system property "retrieve.user.url" or else the
     * default. Each request appends a relative path such as "config?..." directly to it, so it
     * must end with a slash.
     */
    private static final String USER_URL = System.getProperty("retrieve.user.url", "http://192.168.229.77:8088/");
    private static final String NtUniSdk_SP = "NtUniSdk_SP";
    /**
     * Preference keys for the server-issued pair. An empty string under either key means no usable
     * pair is stored.
     */
    private static final String NtUniSdkDeviceId_key = "NtUniSdkDeviceId_key";
    private static final String NtUniSdkDeviceKey_key = "NtUniSdkDeviceKey_key";
    private SdkBase mSdkBase;
    private Context myCtx;

    private SharedPreferences sp = null;

    RetrieveUser(SdkBase sdkbase, Context ctx) {
        mSdkBase = sdkbase;
        myCtx = ctx;
        // Every read and write in this class goes through this one private preference file.
        sp = myCtx.getSharedPreferences(NtUniSdk_SP, Context.MODE_PRIVATE);
    }

    private void setNtUniSdkSp(String key, String value) {
        // commit() writes synchronously, so a later getNtUniSdkSp call sees the new value.
        sp.edit().putString(key, value).commit();
    }

    private String getNtUniSdkSp(String key) {
        // Returns "" when the key is absent, and callers treat an empty result as "not stored".
        return sp.getString(key, "");
    }

    void requestRetrieveUser4Config(){
        boolean open = false;
        // Only an exact value of 1 turns the feature on. The default of 0, or any other value,
        // leaves it off.
        if(mSdkBase.getPropInt("RETRIEVE_USER",0) == 1)
            open = true;
        if(open) {
            // Each query value is passed through Uri.encode, so a channel containing '&' or a
            // space cannot split the query string.
            final String configUrl = USER_URL + String.format("config?channel=%s&gameid=%s&platform=%s", Uri.encode(mSdkBase.getChannel()), Uri.encode(mSdkBase.getPropStr("GAMEID")), Uri.encode(mSdkBase.getPlatform()));
            UniSdkUtils.d(TAG, "requestRetrieveUser4Config url:" + configUrl);
            NetUtil.wget(configUrl, new WgetDoneCallback() {
                @Override
                public void ProcessResult(String result) {
                    // A null result is ignored, so a failed request leaves nothing changed.
                    if (result != null) {
                        UniSdkUtils.d(TAG, "requestRetrieveUser4Config result:" + result);
                        JSONTokener jsonParser = new JSONTokener(result);
                        try {
                            // 创建一个包含所有json字符串的对象
                            JSONObject conf = new JSONObject(jsonParser);
                            boolean enableBind = conf.optBoolean("enable_bind", false);
                            if (enableBind) {
                                String device_id = getNtUniSdkSp(NtUniSdkDeviceId_key);
                                String device_key = getNtUniSdkSp(NtUniSdkDeviceKey_key);
                                // If the config has no "url" field, the bind address is only the
                                // query string. The pair is appended as it is stored.
                                String bindUrl = conf.optString("url", "") + String.format("?device_id=%s&device_key=%s", device_id, device_key);
                                // the device key is not written to the log
                                UniSdkUtils.d(TAG, "bindUrl:" + conf.optString("url", ""));

                                // Without a stored pair, for example before
                                // requestRetrieveUser4Device has succeeded, the bind page is never
                                // opened.
                                if((TextUtils.isEmpty(device_id)) || TextUtils.isEmpty(device_key)){
                                    UniSdkUtils.d(TAG, "RetrieveUser not bind");
                                    return;
                                }
                                // 绑定
                                ((Activity) myCtx).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri url = Uri.parse(bindUrl);
                                        intent.setData(url);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        myCtx.startActivity(intent);
                                    }
                                });
                            }
                        }catch(JSONException e){
                            UniSdkUtils.d(TAG, "requestRetrieveUser4Config:" + e.getMessage());
                        }
                    }
                }
            });
        }
    }

    void requestRetrieveUser4Device(){
        boolean open = false;
        if(mSdkBase.getPropInt("RETRIEVE_USER",0) == 1)
            open = true;

        String device_id = getNtUniSdkSp( NtUniSdkDeviceId_key);
        String device_key = getNtUniSdkSp( NtUniSdkDeviceKey_key);
        // A request is made only when at least one half of the pair is missing. Once both halves
        // are stored, later calls send nothing.
        if((open) && (TextUtils.isEmpty(device_id) || TextUtils.isEmpty(device_key))) {
            final String deviceUrl = USER_URL + String.format("device?channel=%s&gameid=%s&platform=%s&imsi=%s&mac=%s&mobilemodel=%s", Uri.encode(mSdkBase.getChannel()), Uri.encode(mSdkBase.getPropStr("GAMEID")), Uri.encode(mSdkBase.getPlatform()), Uri.encode(UniSdkUtils.getMobileIMSI(myCtx)), Uri.encode(UniSdkUtils.getMacAddress(myCtx)), Uri.encode(UniSdkUtils.getMobileModel()));

            UniSdkUtils.d(TAG, "requestRetrieveUser4Device url:" + deviceUrl);
            NetUtil.wget(deviceUrl, new WgetDoneCallback() {
                @Override
                public void ProcessResult(String result) {
                    if (result != null) {
                        // the result carries the device key, so only its length is logged
                        UniSdkUtils.d(TAG, "requestRetrieveUser4Device result length:" + result.length());
                        JSONTokener jsonParser = new JSONTokener(result);
                        try {
                            // 创建一个包含所有json字符串的对象
                            JSONObject conf = new JSONObject(jsonParser);
                            // A missing field is stored as "". This leaves the pair incomplete, so
                            // the next call asks the server again.
                            String device_id = conf.optString("device_id", "");
                            String device_key = conf.optString("device_key", "");
                            setNtUniSdkSp(NtUniSdkDeviceId_key, device_id);
                            setNtUniSdkSp(NtUniSdkDeviceKey_key, device_key);
                        }catch(JSONException e){
                            UniSdkUtils.d(TAG, "requestRetrieveUser4Device:" + e.getMessage());
                        }
                    }
                }
            });
        }
    }

    void requestRetrieveUser4Login(){
        boolean open = false;
        if(mSdkBase.getPropInt("RETRIEVE_USER",0) == 1)
            open = true;

        String device_id = getNtUniSdkSp(NtUniSdkDeviceId_key);
        String device_key= getNtUniSdkSp( NtUniSdkDeviceKey_key);
        String aid = mSdkBase.getPropStr("USERINFO_UID");
        String nickname = mSdkBase.getPropStr("USERINFO_NAME");
        String grade = mSdkBase.getPropStr("USERINFO_GRADE");

        // Both halves must be present. Otherwise nothing is sent and only "not open" is logged.
        if(open && !TextUtils.isEmpty(device_id) && !TextUtils.isEmpty(device_key)){
            JSONObject object = new JSONObject();
            try {
                object.put("aid", aid);
                object.put("nickname", nickname);
                object.put("grade", grade);
                String content = object.toString();
                // encrypt returns "" on any failure, so the login request can still be sent with
                // an empty data value.
                String data = encrypt(device_key, content);
                // data is lowercase hex, which is safe in a query string without encoding.
                String loginUrl = USER_URL + String.format("login?device_id=%s&data=%s", device_id, data);
                UniSdkUtils.d(TAG, "requestRetrieveUser4Login:" + loginUrl);
                NetUtil.wget(loginUrl, new WgetDoneCallback() {
                    @Override
                    public void ProcessResult(String result) {
                        // The server's reply, or null, is only logged. No state changes.
                        UniSdkUtils.d(TAG, "requestRetrieveUser4Login:" + result);
                    }
                });
            }catch (JSONException e){
                UniSdkUtils.d(TAG, "requestRetrieveUser4Login:" + e.getMessage());
            }
        }else{
            UniSdkUtils.d(TAG, "RetrieveUser not open");
        }
    }

    // first 16 chars of the device key are the AES key, the rest is the IV
    private String encrypt(String device_key, String content){
        String data = "";
        // The key needs at least 16 characters to supply a 16-byte AES-128 key when its characters
        // are single-byte.
        if(device_key.length() < 16){
            UniSdkUtils.d(TAG, "encrypt deviceKey error");
            return data;
        }

        try{
            String secretString = device_key.substring(0, 16);
            // The rest of the key becomes the IV, and CBC needs exactly 16 bytes. A 32-character
            // key works, but a 16- or 20-character key makes init throw. That exception is caught
            // below and "" is returned.
            String ivString = device_key.substring(16);
            SecretKeySpec skeySpec = new SecretKeySpec(secretString.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(ivString.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] encrypted = cipher.doFinal(content.getBytes());
            data = parseByte2HexStr(encrypted);
        }catch (Exception e){
            UniSdkUtils.d(TAG, e.getMessage());
        }
        return data;
    }

    private String parseByte2HexStr(byte buf[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF keeps negative bytes from sign-extending. Byte -1 becomes 255,
            // giving "ff", and byte 10 gives "a", which is padded to "0a".
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        // The output always has two hex digits per input byte, so 32 encrypted bytes give 64
        // characters.
        return sb.toString();
    }
}
