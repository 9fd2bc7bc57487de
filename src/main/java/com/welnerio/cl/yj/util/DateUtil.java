/*
 * Formats and parses dates with a new SimpleDateFormat on every call, using the China locale, so
 * no formatter is ever shared between threads.
 */
package com.welnerio.cl.yj.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

	/**
	 * 按格式输出日期，如 yyyy-MM-dd
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 按格式解析日期
	 */
	public static Date parse(String text, String pattern) throws ParseException {
		// Throws ParseException when the start of text does not match the pattern;
		// DateFormat.parse ignores any text after a match.
		return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
	}

	/**
	 * 当前时间按格式输出
	 */
	public static String now(String pattern) {
		return format(new Date(), pattern);
	}
}
