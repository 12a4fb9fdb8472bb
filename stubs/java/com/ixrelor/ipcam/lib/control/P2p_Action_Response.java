/*
 * Stand-in for com.ixrelor.ipcam.lib.control.P2p_Action_Response of the P2P camera library: what a
 * callback of IpCamManager carries (the camera's DID, the connect status, a command from the camera).
 */
package com.ixrelor.ipcam.lib.control;

public class P2p_Action_Response {
	/** ret_Connect values: 1 connecting, 2 connected, anything else an error. */
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final int WRONG_PASSWORD = 4;
	public static final int UNREACHABLE = 5;

	public String did;
	public int ret_Connect;
	public Normal_CMD ret_CmdIn;

	public P2p_Action_Response(String did) {
		this.did = did;
	}
}
