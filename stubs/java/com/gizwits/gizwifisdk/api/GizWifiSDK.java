/*
 * Stand-in for the Gizwits Wi-Fi module cloud SDK (GizWifiSDK). It hands the home Wi-Fi to a module
 * only in name: the module it "reaches" is a setting, the system properties gizwits.module.mac and
 * gizwits.module.did (none by default). setDeviceOnboarding answers on the main looper: while one
 * onboarding runs, GIZ_SDK_DEVICE_CONFIG_IS_RUNNING at once; else, after a short delay,
 * GIZ_SDK_SUCCESS with the module's MAC and DID, or GIZ_SDK_DEVICE_CONFIG_TIMEOUT when no module is set.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Handler;
import android.os.Looper;

import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.List;

public class GizWifiSDK {
	/** Time the stand-in takes to "reach" the module, in ms. */
	static final long ONBOARDING_DELAY = 3000;

	private static GizWifiSDK instance;
	private volatile GizWifiSDKListener listener;
	private boolean running = false;

	public static synchronized GizWifiSDK sharedInstance() {
		if (instance == null) {
			instance = new GizWifiSDK();
		}
		return instance;
	}

	public void setListener(GizWifiSDKListener listener) {
		this.listener = listener;
	}

	/**
	 * Every argument is ignored: the outcome rests only on the gizwits.module properties and
	 * always comes after ONBOARDING_DELAY, while the SDK sends ssid and key to the module and
	 * waits up to timeout seconds.
	 */
	public void setDeviceOnboarding(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix,
			int timeout, List<GizWifiGAgentType> types) {
		final Handler main = new Handler(Looper.getMainLooper());
		if (running) {
			main.post(new Runnable() {
				@Override
				public void run() {
					report(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING, null, null);
				}
			});
			return;
		}
		running = true;
		final String mac = System.getProperty("gizwits.module.mac");
		final String did = System.getProperty("gizwits.module.did");
		main.postDelayed(new Runnable() {
			@Override
			public void run() {
				running = false;
				if (mac != null && mac.length() > 0) {
					report(GizWifiErrorCode.GIZ_SDK_SUCCESS, mac, did);
				} else {
					report(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, null, null);
				}
			}
		}, ONBOARDING_DELAY);
	}

	private void report(GizWifiErrorCode code, String mac, String did) {
		GizWifiSDKListener l = listener;
		if (l != null) {
			l.didSetDeviceOnboarding(code, mac, did, null);
		}
	}
}
