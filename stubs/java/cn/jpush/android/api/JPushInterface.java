/*
 * Unlike the JPush SDK, whose registration id comes from its push server, init here makes the id
 * on the device and stores it in private preferences, which getRegistrationID reads.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the JPush push SDK class cn.jpush.android.api.JPushInterface, with the members
 * com.ixrelor.ipcam.lib.Notify.IPCamNotify uses. There is no push service here: init assigns this
 * install a registration id (kept in the app's preferences, so it stays the same across starts)
 * and announces it with the registration broadcast; the action/extra names are this stand-in's own.
 */
public class JPushInterface {

	/** Action: registration id received */
	public static final String ACTION_REGISTRATION_ID = "push.stand_in.intent.REGISTRATION";
	/** Action: custom message received */
	public static final String ACTION_MESSAGE_RECEIVED = "push.stand_in.intent.MESSAGE_RECEIVED";
	/** Action: notification received */
	public static final String ACTION_NOTIFICATION_RECEIVED = "push.stand_in.intent.NOTIFICATION_RECEIVED";
	/** Action: notification opened */
	public static final String ACTION_NOTIFICATION_OPENED = "push.stand_in.intent.NOTIFICATION_OPENED";
	/** Action: rich push callback */
	public static final String ACTION_RICHPUSH_CALLBACK = "push.stand_in.intent.ACTION_RICHPUSH_CALLBACK";
	/** Action: connection state changed */
	public static final String ACTION_CONNECTION_CHANGE = "push.stand_in.intent.CONNECTION";
	/** Extra: registration id */
	public static final String EXTRA_REGISTRATION_ID = "push.stand_in.REGISTRATION_ID";
	/** Extra: message content */
	public static final String EXTRA_MESSAGE = "push.stand_in.MESSAGE";
	/** Extra: notification id */
	public static final String EXTRA_NOTIFICATION_ID = "push.stand_in.NOTIFICATION_ID";
	/** Extra: connection state */
	public static final String EXTRA_CONNECTION_CHANGE = "push.stand_in.CONNECTION_CHANGE";
	/** Extra: extras JSON */
	public static final String EXTRA_EXTRA = "push.stand_in.EXTRA";

	private static final String PREFS = "push_stub";
	private static final String KEY_ID = "registration_id";

	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** Registers this install once and broadcasts its registration id */
	public static void init(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, "");
		if (id.length() == 0) {
			// A random UUID's 32 hex digits, dashes removed, cut to the first 19.
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			prefs.edit().putString(KEY_ID, id).commit();
			if (debugMode) {
				System.out.println("push stand-in: registered " + id);
			}
		}
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, id);
		context.sendBroadcast(intent);
	}

	/** The id init assigned, "" before init */
	public static String getRegistrationID(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
	}
}
