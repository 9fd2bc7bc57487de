/*
 * Gets the telephony system service and returns its line-1 number exactly as reported, with no
 * caching or checks of its own.
 */
package com.welnerio.cl.yj.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 设备信息工具类
 */
public class Hardware {

	/**
	 * 本机号码（SIM卡1号线路），需要READ_PHONE_STATE权限，取不到时为null或空
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
}
