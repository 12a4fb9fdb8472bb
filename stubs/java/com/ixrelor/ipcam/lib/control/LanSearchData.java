/*
 * Stand-in for com.ixrelor.ipcam.lib.control.LanSearchData of the P2P camera library: one camera found
 * on the LAN by IpCamManager.lanSerch.
 */
package com.ixrelor.ipcam.lib.control;

public class LanSearchData {
	public String uuid;

	public LanSearchData(String uuid) {
		this.uuid = uuid;
	}
}
