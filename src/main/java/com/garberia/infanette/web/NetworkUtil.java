/*
 * Answers connectivity questions from the active network info, asking ConnectivityManager anew
 * each time. Every method returns false when the service or the active network is missing.
 */
package com.garberia.infanette.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 是否有可用网络 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Available means the network could be used, and connected means a connection exists now,
		// so this can be true while isNetworkConnected is false.
		return info != null && info.isAvailable();
	}

	/** 网络是否已连接 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 是否有活动网络 */
	public static boolean hasActiveNetwork(Context context) {
		return activeNetwork(context) != null;
	}
}
