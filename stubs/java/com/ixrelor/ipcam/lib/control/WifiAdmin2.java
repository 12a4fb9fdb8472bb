/*
 * Stand-in for com.ixrelor.ipcam.lib.control.WifiAdmin2 of the P2P camera library (its obfuscated
 * method names kept): the phone's Wi-Fi over Android's WifiManager.
 */
package com.ixrelor.ipcam.lib.control;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiAdmin2 {

	private final WifiManager wifiManager;

	public WifiAdmin2(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** Joins the network ssid with password pwd (open network when pwd is empty). */
	public boolean a(String ssid, String pwd) {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid.startsWith("\"") ? ssid : "\"" + ssid + "\"";
		if (pwd == null || pwd.length() == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + pwd + "\"";
		}
		int id = wifiManager.addNetwork(config);
		if (id < 0) {
			return false;
		}
		boolean enabled = wifiManager.enableNetwork(id, true);
		wifiManager.reconnect();
		return enabled;
	}

	/** MAC address of the phone's Wi-Fi interface. */
	public String b() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
	}

	/** BSSID (MAC) of the access point the phone is on. */
	public String c() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null || info.getBSSID() == null ? "" : info.getBSSID();
	}

	/** The phone's IPv4 address, first octet in the low byte. */
	public int d() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? 0 : info.getIpAddress();
	}

	/** SSID of the network the phone is on. */
	public String e() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null || info.getSSID() == null ? "" : info.getSSID();
	}
}
