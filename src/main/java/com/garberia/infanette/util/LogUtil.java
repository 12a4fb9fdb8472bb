/*
 * Each method forwards to android.util.Log, or to System.out for print, only while DEBUG is true.
 * log and debug both map to d, info to i and error to e, and messages pass through String.valueOf
 * before reaching Log.
 */
package com.garberia.infanette.util;

import android.util.Log;

/**
 * App-wide logging; forwards to android.util.Log while DEBUG is on. Null messages are logged as "null".
 */
public class LogUtil
{
	/**
	 * Public and mutable: setting it to false silences every later call at once.
	 */
	public static boolean DEBUG = true;

	public static void log(String tag, String msg)
	{
		d(tag, msg);
	}

	public static void debug(String tag, String msg)
	{
		d(tag, msg);
	}

	public static void info(String tag, String msg)
	{
		i(tag, msg);
	}

	public static void warn(String tag, String msg)
	{
		if (DEBUG) Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg)
	{
		e(tag, msg);
	}

	public static void print(String tag, String msg)
	{
		if (DEBUG) System.out.println(tag + ": " + msg);
	}

	public static void d(String tag, String msg)
	{
		if (DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg)
	{
		if (DEBUG) Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg)
	{
		if (DEBUG) Log.e(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg)
	{
		if (DEBUG) Log.v(tag, String.valueOf(msg));
	}
}
