/*
 * Builds a User-Agent string from the app name and version, plus the device's Android release and
 * model name taken from Build.
 */
package com.welnerio.cl.yj.util;

import android.os.Build;

/**
 * User-Agent生成
 */
public class UAGenerator {

	/**
	 * 形如 "Welnerio Android/1.0 (Linux; Android 15; Pixel)"
	 */
	public static String generate(String appName, String version) {
		return appName + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
