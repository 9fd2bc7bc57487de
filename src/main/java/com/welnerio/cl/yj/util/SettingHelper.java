/*
 * Reads and writes typed values in the app's default SharedPreferences through static overloads
 * keyed by string. The preferences object and a single editor are created lazily on the first call
 * and then reused, so later calls ignore the Context passed in. Every write commits synchronously
 * and returns its result.
 */
package com.welnerio.cl.yj.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** 配置项辅助工具 */
public class SettingHelper {

	/**
	 * One editor is shared by every setter; each setter puts a single key and commits at once, so
	 * no value waits for a batch.
	 */
	private static SharedPreferences.Editor editor;
	private static SharedPreferences sharedPreferences;

	private static SharedPreferences.Editor getEditorObject(Context context) {
		if (editor == null)
			editor = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
		return editor;
	}

	private static SharedPreferences getSharedPreferencesObject(Context context) {
		if (sharedPreferences == null)
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		return sharedPreferences;
	}

	/**
	 * 获取指定Key的int值
	 */
	public static int get(Context context, String key, int defaultValue) {
		// A key stored under another type makes a typed getter throw ClassCastException rather
		// than return the default.
		return getSharedPreferencesObject(context).getInt(key, defaultValue);
	}

	/**
	 * 获取指定Key的long值
	 */
	public static long get(Context context, String key, long defaultValue) {
		return getSharedPreferencesObject(context).getLong(key, defaultValue);
	}

	/**
	 * 获取指定Key的Boolean值
	 */
	public static Boolean get(Context context, String key, Boolean defaultValue) {
		// The default is unboxed for getBoolean, so a null defaultValue variable throws
		// NullPointerException; a bare null literal does not compile at all, since it matches both
		// this overload and the String one.
		return getSharedPreferencesObject(context).getBoolean(key, defaultValue);
	}

	/**
	 * 获取指定Key的String值
	 */
	public static String get(Context context, String key, String defaultValue) {
		return getSharedPreferencesObject(context).getString(key, defaultValue);
	}

	/**
	 * 获取指定Key的int值,若没有指定Key则返回0
	 */
	public static int getInt(Context context, String key) {
		return getSharedPreferencesObject(context).getInt(key, 0);
	}

	/**
	 * 获取指定Key的long值,若没有指定Key则返回0
	 */
	public static long getLong(Context context, String key) {
		return getSharedPreferencesObject(context).getLong(key, 0);
	}

	/**
	 * 获取指定Key的Boolean值,若没有指定Key则返回true
	 */
	public static Boolean getBoolean(Context context, String key) {
		return getSharedPreferencesObject(context).getBoolean(key, true);
	}

	/**
	 * 获取指定Key的String值,若没有指定Key则返回空
	 */
	public static String getString(Context context, String key) {
		return getSharedPreferencesObject(context).getString(key, null);
	}

	public static boolean set(Context context, String key, int value) {
		// commit writes before returning and gives false when the write fails; Java picks this
		// overload for int arguments, and the long one only for long values such as 5L.
		return getEditorObject(context).putInt(key, value).commit();
	}

	public static boolean set(Context context, String key, long value) {
		return getEditorObject(context).putLong(key, value).commit();
	}

	/**
	 * value is unboxed for putBoolean, so a null Boolean throws NullPointerException.
	 */
	public static boolean set(Context context, String key, Boolean value) {
		return getEditorObject(context).putBoolean(key, value).commit();
	}

	public static boolean set(Context context, String key, String value) {
		return getEditorObject(context).putString(key, value).commit();
	}

	/**
	 * Once a key is removed, the getters above return their defaults for it.
	 */
	public static boolean remove(Context context, String key) {
		return getEditorObject(context).remove(key).commit();
	}
}
