/*
 * Reads the display size in pixels from the context's resource display metrics; ImageUtil uses it
 * as the decode limit.
 */
package com.welnerio.cl.yj.util;

import android.content.Context;

/**
 * 屏幕尺寸工具类
 */
public class WindowUtil {

	/** 屏幕宽度（像素） */
	public static int width(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕高度（像素） */
	public static int height(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
