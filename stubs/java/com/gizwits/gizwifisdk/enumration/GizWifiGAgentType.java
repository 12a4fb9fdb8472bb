/*
 * Stand-in for the Gizwits Wi-Fi module cloud SDK (GizWifiSDK): the Wi-Fi module (GAgent) kinds the
 * app offers, in the order of its list.
 */
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiGAgentType {
	GizGAgentESP, GizGAgentMXCHIP, GizGAgentHF, GizGAgentRTK, GizGAgentWM, GizGAgentQCA, GizGAgentTI,
	GizGAgentFSK, GizGAgentMXCHIP3, GizGAgentBL, GizGAgentAtmelEE, GizGAgentOther;
}
