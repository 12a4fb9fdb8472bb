/*
 * Shows toasts through one shared Toast: each call cancels the one still on screen, then makes a
 * new one from the application context, so quick messages replace each other instead of queueing.
 * Every public method goes through show, which silently does nothing for a null context or text.
 */
package com.garberia.infanette.omeview;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 提示框：一个复用的 Toast，新的提示替换正在显示的提示。
 */
public class CustomToast {

	/**
	 * Holds the last toast shown, only so that the next call can cancel it.
	 */
	private static Toast toast;

	private static void show(Context context, String text, int duration, boolean center) {
		if (context == null || text == null) {
			return;
		}
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context.getApplicationContext(), text, duration);
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	public static void showToast(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT, false);
	}

	public static void showToasts(Context context, int resId) {
		if (context != null) {
			show(context, context.getString(resId), Toast.LENGTH_SHORT, false);
		}
	}

	public static void showToasts(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT, false);
	}

	/**
	 * 居中、较长时间显示
	 */
	public static void showToast2(Context context, String text) {
		show(context, text, Toast.LENGTH_LONG, true);
	}
}
