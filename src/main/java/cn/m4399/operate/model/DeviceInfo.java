/*
 * Holds device attributes passed in by the caller and, during construction, tries to replace the
 * model and fill the firmware version from a JSON file at a fixed external-storage path.
 * loadModelJson runs last in the constructor, so a value from the file wins over the model given
 * as an argument. A missing, unreadable or malformed file is only logged and leaves the earlier
 * values in place. toString joins every field, with the fixed OS name first.
 */
package cn.m4399.operate.model;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备相关的信息
 * 
 */
public class DeviceInfo {
	private String networkType;
	private String deviceId;
	private String model;
	private String firmwareVersion;
	private String androidVersion;
	private String sdkVersion;
	private String imsi;
	private String phone;
	private int width;
	private int height;
	
	public DeviceInfo(String networkType, String deviceId, int width, int height, String model,
				String androidVersion, String sdkVersion, String imsi, String phone) {
		super();
		
		this.setNetworkType(networkType);
		this.setId(deviceId);
		this.setWidth(width);
		this.setHeight(height);
		this.setModel(model);
		// Empty until loadModelJson finds the file; nothing else in the class assigns it.
		this.firmwareVersion = "";
		this.setAndroidVersion(androidVersion);
		this.setSdkVersion(sdkVersion);
		this.imsi = imsi;
		this.phone = phone;
		
		// Must follow setModel, because the file's "model" value is meant to overwrite the one
		// passed in.
		loadModelJson();
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getId() {
		return deviceId;
	}

	public void setId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getImsi() {
		return imsi;
	}

	public String getPhone() {
		return phone;
	}
	
	public static String getOsName() {
		return "Android";
	}
	
	/**
	 * Public, so it can be called again; each call rereads the file and reapplies its values.
	 */
	public void loadModelJson() {
		final String MODEL_JSON_PATH = "/mnt/sdcard/model.json";

		FileReader fr = null;
		BufferedReader bf = null;
		StringBuilder sb = new StringBuilder(1024);
		try {
			fr = new FileReader(MODEL_JSON_PATH);
			bf = new BufferedReader(fr, 1024);

			int ch = 0;
			// Reads the whole file one char at a time into a single string, which is then parsed
			// as one JSON object.
			while ((ch = bf.read()) != -1) {
				sb.append((char) ch);
			}

			JSONObject modelJson = new JSONObject(sb.toString());
			// Keeps the current model if the key is absent, but a missing "version" key resets the
			// firmware version to "".
			model = modelJson.optString("model", model);
			firmwareVersion = modelJson.optString("version", "");
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so this handler must come first to log
			// its own message.
			FtnnLog.v("DeviceInfo", MODEL_JSON_PATH + " not exists...");
		} catch (IOException e) {
			FtnnLog.v("DeviceInfo", "Error occoured when read " + MODEL_JSON_PATH);
		} catch (JSONException e) {
			FtnnLog.v("DeviceInfo", "Fomate json error...");
		} finally {
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();				
				}
			}
			
			// Closed separately to cover the case where the FileReader opened but the
			// BufferedReader was never created.
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * @return the debug message of this class.
	 */
	@Override
	public String toString() {
		return "DeviceInfo: [" + getOsName() + ", " + getNetworkType() + ", " + getId() + ", "
				+ getWidth() + ", " + getHeight() + ", " + getModel() + ", "
				+ getFirmwareVersion() + ", " + getAndroidVersion() + ", " + getImsi() + ", "
				+ getPhone() + ", " + getSdkVersion() + "]";
	}
}
