/*
 * Stand-in for com.ixrelor.ipcam.lib.control.IpCamInterFace of the P2P camera library (not on Maven
 * Central): the listener of IpCamManager. Only the callbacks the app overrides.
 */
package com.ixrelor.ipcam.lib.control;

import java.util.ArrayList;

public interface IpCamInterFace {
	void onVideo(P2p_Action_Response response);

	void onConnect(P2p_Action_Response response);

	void onActionFinish(String action, String did, Object data);

	void onCmdIn(P2p_Action_Response response);

	void onCmdOut(P2p_Action_Response response);

	void onLanSearch(ArrayList<LanSearchData> list);
}
