/*
 * Stand-in for com.ixrelor.ipcam.lib.control.CMD_Head of the P2P camera library: a command addressed
 * to one camera, sent with IpCamManager.sendIOCmd.
 */
package com.ixrelor.ipcam.lib.control;

public class CMD_Head {
	public String did;
	public Normal_CMD cmd;

	public CMD_Head(String did, Normal_CMD cmd) {
		this.did = did;
		this.cmd = cmd;
	}
}
