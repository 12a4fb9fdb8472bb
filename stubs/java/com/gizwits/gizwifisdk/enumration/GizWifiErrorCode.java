/*
 * Stand-in for the Gizwits Wi-Fi module cloud SDK (GizWifiSDK): the result codes the app reads.
 */
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
	GIZ_SDK_SUCCESS,
	GIZ_SDK_DEVICE_CONFIG_IS_RUNNING,
	GIZ_SDK_DEVICE_CONFIG_TIMEOUT;
}
