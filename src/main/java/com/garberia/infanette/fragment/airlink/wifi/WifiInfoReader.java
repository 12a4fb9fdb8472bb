/*
 * Static helpers that read the phone's Wi-Fi state through the application context's WifiManager.
 */
package com.garberia.infanette.fragment.airlink.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * 读取手机当前 WIFI 信息
 */
public class WifiInfoReader {

	/** 当前连接的 WIFI 名称（去掉引号），未连接时为 "" */
	public static String getCurrentSsid(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		// UNKNOWN_SSID is what the system reports when there is no connection or the name is
		// withheld; both cases are treated as not connected.
		if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
			return "";
		}
		// The system wraps a UTF-8 SSID in double quotes. Every quote is removed, including any
		// inside the name itself.
		return info.getSSID().replace("\"", "");
	}

	/** 扫描到的 WIFI 列表，可能为 null */
	public static List<ScanResult> getScanResults(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		// startScan only requests a new scan, and getScanResults returns the last finished one, so
		// the list can be older than this call.
		wifiManager.startScan();
		return wifiManager.getScanResults();
	}
}
