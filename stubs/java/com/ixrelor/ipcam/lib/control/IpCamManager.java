/*
 * Stand-in for com.ixrelor.ipcam.lib.control.IpCamManager of the P2P camera library (the maker's SDK,
 * not on Maven Central). No camera hardware: the cameras it can reach are the system property
 * "infanette.cameras", a comma-separated list of DID:password pairs (none by default). lanSerch
 * reports them, connect succeeds (status 2) for a listed DID with its password and fails otherwise;
 * every callback reaches the listener on the main looper. Commands sent with sendIOCmd are kept.
 */
package com.ixrelor.ipcam.lib.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IpCamManager {

	public static final String CAMERAS_PROPERTY = "infanette.cameras";
	private static final String TAG = "IpCamManager";

	private static IpCamManager instance;
	private static boolean p2pReady = false;
	private static boolean chinaMobile = false;

	private final Map<String, P2pSession> sessions = new HashMap<String, P2pSession>();
	private final List<CMD_Head> sentCommands = new ArrayList<CMD_Head>();
	private IpCamInterFace listener;
	private boolean showLog = false;
	private boolean debug = false;
	private final Map<String, String> fecParams = new LinkedHashMap<String, String>();
	private int flingVelocity;
	private int fecMode;
	private int fecResolution;

	/** One camera session: created by initP2PApi, handed to OpenGLCameraView.startVideo. */
	public static class P2pSession {
		public final String did;
		String password;
		int status = 0;
		boolean video = false;
		boolean listening = false;
		boolean fec = false;

		P2pSession(String did, String password) {
			this.did = did;
			this.password = password;
		}

		public boolean isVideoRunning() {
			return video && status == P2p_Action_Response.CONNECTED;
		}
	}

	public static synchronized IpCamManager getInstance() {
		if (instance == null) {
			instance = new IpCamManager();
		}
		return instance;
	}

	public static void initP2P() {
		p2pReady = true;
	}

	public static void setChinaMobile(boolean value) {
		chinaMobile = value;
	}

	public void setShowLog(boolean value) {
		showLog = value;
	}

	public void setDebug(boolean value) {
		debug = value;
	}

	/** Reads the fisheye-correction parameters (key=value lines, # comments). */
	public void initFec(InputStream in, int maxFlingVelocity) {
		flingVelocity = maxFlingVelocity;
		fecParams.clear();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq <= 0) {
					continue;
				}
				fecParams.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			reader.close();
		} catch (IOException e) {
			Log.w(TAG, "initFec: " + e);
		}
		log("initFec " + fecParams + " fling " + flingVelocity);
	}

	public void setFecResolution(int mode, int resolution) {
		fecMode = mode;
		fecResolution = resolution;
	}

	public void setIpCamInterFace(IpCamInterFace value) {
		listener = value;
	}

	public synchronized void initP2PApi(String did, String pwd) {
		P2pSession session = sessions.get(did);
		if (session == null) {
			sessions.put(did, new P2pSession(did, pwd));
		} else {
			session.password = pwd;
		}
	}

	public synchronized P2pSession getP2pApi(String did) {
		return sessions.get(did);
	}

	public synchronized void setFec(String did, boolean value) {
		P2pSession session = sessions.get(did);
		if (session != null) {
			session.fec = value;
		}
	}

	public synchronized void unInit(String did) {
		sessions.remove(did);
	}

	/** Status of a session: 0 none, 1 connecting, 2 connected, other values the last error. */
	public synchronized int getConnectStatus(String did) {
		P2pSession session = sessions.get(did);
		return session == null ? 0 : session.status;
	}

	public void connect(final String did, final String pwd) {
		final P2pSession session;
		synchronized (this) {
			initP2PApi(did, pwd);
			session = sessions.get(did);
			session.status = P2p_Action_Response.CONNECTING;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Map<String, String> cameras = reachableCameras();
				int status;
				if (!cameras.containsKey(did)) {
					status = P2p_Action_Response.UNREACHABLE;
				} else if (!cameras.get(did).equals(pwd)) {
					status = P2p_Action_Response.WRONG_PASSWORD;
				} else {
					status = P2p_Action_Response.CONNECTED;
				}
				synchronized (IpCamManager.this) {
					session.status = status;
					if (status != P2p_Action_Response.CONNECTED) {
						session.video = false;
					}
				}
				log("connect " + did + " -> " + status);
				P2p_Action_Response response = new P2p_Action_Response(did);
				response.ret_Connect = status;
				if (listener != null) {
					listener.onConnect(response);
				}
			}
		});
	}

	/** Reports the reachable cameras through onLanSearch; the search window (seconds) is not waited out. */
	public void lanSerch(Context context, int seconds) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ArrayList<LanSearchData> found = new ArrayList<LanSearchData>();
				for (String did : reachableCameras().keySet()) {
					found.add(new LanSearchData(did));
				}
				log("lanSerch found " + found.size());
				if (listener != null) {
					listener.onLanSearch(found);
				}
			}
		});
	}

	public synchronized void readVideo(String did, boolean on) {
		P2pSession session = sessions.get(did);
		if (session != null) {
			session.video = on && session.status == P2p_Action_Response.CONNECTED;
		}
	}

	public synchronized void listen(String did, boolean on) {
		P2pSession session = sessions.get(did);
		if (session != null) {
			session.listening = on;
		}
	}

	public void stopRecNow(String did) {
		log("stopRecNow " + did);
	}

	public synchronized void sendIOCmd(CMD_Head cmd) {
		sentCommands.add(cmd);
		log("sendIOCmd " + cmd.did + " type " + cmd.cmd.ioType);
	}

	/** The commands sent so far, oldest first. */
	public synchronized List<CMD_Head> getSentCommands() {
		return new ArrayList<CMD_Head>(sentCommands);
	}

	private static Map<String, String> reachableCameras() {
		Map<String, String> cameras = new LinkedHashMap<String, String>();
		String setting = System.getProperty(CAMERAS_PROPERTY, "");
		for (String pair : setting.split(",")) {
			int colon = pair.indexOf(':');
			if (colon > 0) {
				cameras.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
			}
		}
		return cameras;
	}

	private void log(String text) {
		if (showLog || debug) {
			Log.d(TAG, text);
		}
	}
}
