/*
 * Null-safe string checks: emptiness, plus regex tests for mainland mobile numbers, digit-only
 * strings and e-mail addresses, with each pattern compiled once.
 */
package com.welnerio.cl.yj.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtil {
	/** 大陆手机号：1开头，第二位3-9，共11位 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern NUMBER = Pattern.compile("^\\d+$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isNullOrEmpty(String str) {
		// A string made only of spaces is not empty by this test.
		return str == null || str.length() == 0;
	}

	public static boolean isNotNullOrEmpty(String str) {
		return !isNullOrEmpty(str);
	}

	/**
	 * 是否为11位大陆手机号码
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/**
	 * 是否全为数字（至少一位）
	 */
	public static boolean isNumber(String str) {
		return str != null && NUMBER.matcher(str).matches();
	}

	/**
	 * 是否为邮箱地址
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
