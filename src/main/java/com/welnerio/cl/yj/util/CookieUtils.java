/*
 * Stores the time of the last cookie save in settings and checks it against an age limit given in
 * days.
 */
package com.welnerio.cl.yj.util;

import android.content.Context;

/**
 * 记录Cookie的保存时间，判断是否过期
 */
public class CookieUtils {
	private static final String KEY_COOKIE_TIME = "cookie_time";

	/**
	 * 记录Cookie的保存时间为当前时间
	 */
	public static void UpdateCookie(Context context) {
		SettingHelper.set(context, KEY_COOKIE_TIME, System.currentTimeMillis());
	}

	/**
	 * 没有记录时间，或者记录时间早于days天前时返回true
	 */
	public static boolean ExpireCookie(Context context, int days) {
		long time = SettingHelper.get(context, KEY_COOKIE_TIME, 0L);
		// Days are widened to long before the multiply, so 30 days is 2,592,000,000 ms with no int
		// overflow; a stored 0 counts as never saved.
		return time == 0L || System.currentTimeMillis() - time > days * 24L * 60 * 60 * 1000;
	}
}
