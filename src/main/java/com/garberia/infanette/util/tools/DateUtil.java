/*
 * Converts between stored date text and Date objects, and formats dates for display with year,
 * month and day markers.
 */
package com.garberia.infanette.util.tools;

import com.garberia.infanette.util.AppUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Birthday dates: stored as yyyy-MM-dd, shown as yyyy年MM月dd日.
 */
public class DateUtil {

	/** @return the date, or null for null or unparsable text */
	public static Date parse(String date) {
		if (date == null) {
			return null;
		}
		try {
			// A fresh formatter on each call, because SimpleDateFormat instances are not
			// thread-safe. The default formatter is lenient, so an out-of-range month or day rolls
			// over instead of failing.
			return new SimpleDateFormat(AppUtil.dateFormat).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/** @return the date for display, or "" for null */
	public static String format(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy年MM月dd日").format(date);
	}
}
