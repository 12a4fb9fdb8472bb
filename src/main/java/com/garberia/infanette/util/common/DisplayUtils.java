/*
 * Converts dip to pixels and reads the screen size through a DisplayMetrics instance that both
 * screen getters share.
 */
package com.garberia.infanette.util.common;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 界面显示辅助类
 */
public class DisplayUtils {
	/**
	 * Each getter refills this shared object and reads it right away, so the two getters overwrite
	 * each other's values.
	 */
	private static DisplayMetrics dm = new DisplayMetrics();

	public static int dipToPx(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// The cast truncates: 10 dip at density 2.75 gives 27.5, which is returned as 27.
		return (int)(dip * density);
	}

	/** 获取当前屏幕的宽度<p> @param activity 当前的Activity<p> @return 返回当前屏幕宽(像素) */
	public static int getScreenWidth(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/** 获取当前屏幕的高度<p> @param activity 当前的Activity<p> @return 返回当前屏幕高(像素) */
	public static float getScreenHeight(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
}
