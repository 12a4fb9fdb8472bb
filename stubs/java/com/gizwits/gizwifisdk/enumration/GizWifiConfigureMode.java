/*
 * Stand-in for the Gizwits Wi-Fi module cloud SDK (GizWifiSDK): the onboarding modes the app uses.
 */
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiConfigureMode {
	GizWifiAirLink;
}
