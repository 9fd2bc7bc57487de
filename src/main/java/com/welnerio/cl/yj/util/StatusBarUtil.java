/*
 * Adjusts an Activity's status bar according to the API level. It lets content draw under a
 * transparent bar, picks dark or light icons on 6.0 and later, and sets the bar color on 5.0 and
 * later. On versions below a method's minimum the call does nothing, except setStatusBarDarkTheme,
 * which returns false.
 */
package com.welnerio.cl.yj.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏工具类
 */
public class StatusBarUtil {

	/**
	 * 设置内容根布局是否为状态栏留出空间
	 */
	public static void setRootViewFitsSystemWindows(Activity activity, boolean fitSystemWindows) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		if (content != null && content.getChildCount() > 0) {
			// Only the first child of the content frame, the layout set by setContentView, gets
			// the flag; before that call there is no child and nothing changes.
			content.getChildAt(0).setFitsSystemWindows(fitSystemWindows);
		}
	}

	/**
	 * 透明状态栏，内容延伸到状态栏下
	 */
	public static void setTranslucentStatus(Activity activity) {
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On 5.0 and later the translucent flag is cleared so the window can paint the bar
			// color itself, which needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. The layout flags let
			// content extend under the bar.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 4.4 has no status bar color API, so the system's translucent overlay is used
			// instead.
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * 设置状态栏深色(dark=true)或浅色文字图标，系统不支持（6.0以下）时返回false
	 */
	public static boolean setStatusBarDarkTheme(Activity activity, boolean dark) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		View decor = activity.getWindow().getDecorView();
		// The current visibility flags are read and only the light-bar bit is changed, so flags
		// set earlier by setTranslucentStatus are kept.
		int flags = decor.getSystemUiVisibility();
		if (dark) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decor.setSystemUiVisibility(flags);
		return true;
	}

	/**
	 * 设置状态栏颜色（5.0及以上）
	 */
	public static void setStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(color);
		}
	}
}
