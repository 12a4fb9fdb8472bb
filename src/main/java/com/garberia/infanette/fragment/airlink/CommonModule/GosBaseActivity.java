/*
 * Shared base of the Wi-Fi set-up screens. onCreate opens the app preferences that subclasses read
 * and write, and getErrorMessage turns an SDK error code into user text; initView and initHandler
 * are empty hooks for subclasses.
 */
package com.garberia.infanette.fragment.airlink.CommonModule;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.garberia.infanette.R;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.PrefsUtil;

/**
 * Common base of the Wi-Fi set-up screens: the preferences the home Wi-Fi is kept in, the device
 * hotspot prefix and the user text of the SDK's error codes.
 */
public class GosBaseActivity extends MyActivity {

	/** 设备热点名称前缀 */
	public static String ssidPrefix = "HLB-";

	/**
	 * Set in onCreate, so it stays null until super.onCreate has run.
	 */
	protected SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PrefsUtil.prefs(this);
	}

	protected void initView() {
	}

	protected void initHandler() {
	}

	/** SDK 错误码对应的提示 */
	protected String getErrorMessage(GizWifiErrorCode errorCode) {
		// Only a config timeout has its own text; any other code gets the generic failure text
		// with the code's name appended in brackets.
		switch (errorCode) {
			case GIZ_SDK_DEVICE_CONFIG_TIMEOUT:
				return getString(R.string.giz_config_timeout);
			default:
				return getString(R.string.configuration_failed) + " (" + errorCode + ")";
		}
	}
}
