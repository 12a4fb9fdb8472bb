/*
 * Stand-in for the Gizwits Wi-Fi module cloud SDK (GizWifiSDK): the listener the SDK reports to.
 */
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

public abstract class GizWifiSDKListener {

	/** Result of GizWifiSDK.setDeviceOnboarding: on success the MAC and DID of the module reached. */
	public void didSetDeviceOnboarding(GizWifiErrorCode result, String mac, String did, String productKey) {
	}
}
