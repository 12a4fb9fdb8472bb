/*
 * Holds app-wide static settings and directory paths, and reads one stored setting from a private
 * SharedPreferences file.
 */
package com.garberia.infanette.util.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

	public static int defaultTimeout = 30;

	public static int defaultState = 1;
	
	
	public static String ASK_DIR = "/examplesoft/wqp/ask/";

	/** db存放路径<br/>/examplesoft/wqp/databases/ */
	public static String WQP_DATABASE_DIR = "/examplesoft/wqp/databases/";

	/**
	 * 获取SharedPreferences，名enjoyhealth
	 * 
	 * @param context
	 *            Context
	 * @return SharedPreferences
	 */
	public static SharedPreferences getPreferences(Context context) {
		// Every caller gets the same private preferences file, so keys written elsewhere in the
		// app are seen here.
		return context.getSharedPreferences("enjoyhealth",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * 获取图片存储大小
	 */
	public static int getPicSaveSize(Context context){
		// Returns 3 when picSaveSize has never been stored.
		return getPreferences(context).getInt("picSaveSize", 3);
	}
	
}
