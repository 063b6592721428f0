/*
 * Static helpers for debug logging and device facts. The MAC, IP and IMSI getters catch any
 * exception and return an empty string instead.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class UniSdkUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static String getMacAddress(Context ctx) {
        try {
            // Reads Wi-Fi through the application context; missing connection info gives an empty
            // string.
            WifiInfo info = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            return info == null ? "" : info.getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLocalIpAddress(Context ctx) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // Returns the first address that is not loopback and has 4 bytes, which is
                    // IPv4, in interface order; IPv6 addresses are passed over.
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("UniSDK", "getLocalIpAddress: " + e);
        }
        // Reached when no interface has such an address or the enumeration threw.
        return "";
    }

    public static String getMobileIMSI(Context ctx) {
        try {
            // A null subscriber id, as with no SIM, becomes empty; a SecurityException when the
            // phone permission is missing is caught below.
            String imsi = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMobileModel() {
        return Build.MODEL;
    }
}
