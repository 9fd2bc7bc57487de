/*
 * Builds an explicit Intent for the target Activity class, copies each name/value pair into it as
 * a string extra, and launches it from the given context; finish only closes the Activity it is
 * given.
 */
package com.welnerio.cl.yj.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welnerio.cl.yj.model.KeyValuePair;

/**
 * 界面跳转工具类
 */
public class ActivityUtil {

	/**
	 * 打开指定界面，每个键值对作为一个字符串参数传入
	 */
	public static void start(Context context, Class<?> cls, KeyValuePair... pairs) {
		Intent intent = new Intent(context, cls);
		for (KeyValuePair pair : pairs) {
			intent.putExtra(pair.getName(), pair.getValue());
		}
		context.startActivity(intent);
	}

	/**
	 * 关闭指定界面
	 */
	public static void finish(Activity activity) {
		activity.finish();
	}
}
