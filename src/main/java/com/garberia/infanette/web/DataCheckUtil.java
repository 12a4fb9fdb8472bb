/*
 * Checks account form input against precompiled patterns. isEmpty counts null and whitespace-only
 * text as empty, while the other checks return false for null instead of throwing.
 */
package com.garberia.infanette.web;

import java.util.regex.Pattern;

/**
 * Input rules of the account screens.
 */
public class DataCheckUtil {

	/** 手机号码：1开头的11位数字 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	/** 密码：字母与数字的组合 */
	private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]+$");
	/** 昵称：只允许汉字、字母、数字和下划线 */
	private static final Pattern ILLEGAL_CHARS = Pattern.compile("[^\\u4e00-\\u9fa5A-Za-z0-9_]");

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isPhoneValid(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	/** Length between min and max, letters and digits both present, nothing else. */
	public static boolean isValidPassword(String password, int min, int max) {
		// Length is tested before the pattern. With 6 and 16, abc123 passes, 123456 fails for
		// having no letter, and abc_123 fails because of the underscore.
		return password != null && password.length() >= min && password.length() <= max
				&& PASSWORD.matcher(password).matches();
	}

	/** true: the nickname holds a character that is not allowed. */
	public static boolean hasIllegalChars(String str) {
		// find needs just one disallowed character, so a single space makes this true; empty text
		// gives false.
		return str != null && ILLEGAL_CHARS.matcher(str).find();
	}
}
