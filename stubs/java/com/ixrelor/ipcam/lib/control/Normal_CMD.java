/*
 * Stand-in for com.ixrelor.ipcam.lib.control.Normal_CMD of the P2P camera library: an IO control
 * command (type and payload) sent to a camera, or received from it (P2p_Action_Response.ret_CmdIn).
 */
package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

public class Normal_CMD {
	public int ioType;
	public byte[] data;

	public Normal_CMD(int ioType, ByteBuffer payload) {
		this.ioType = ioType;
		ByteBuffer copy = payload.duplicate();
		copy.rewind();
		this.data = new byte[copy.remaining()];
		copy.get(this.data);
	}
}
