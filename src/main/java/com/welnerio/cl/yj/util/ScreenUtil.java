/*
 * Makes an activity's status bar transparent and lets content draw beneath it, then keeps content
 * clear of the bar in one of two ways. It either pads a caller's view by the bar height or adds a
 * strip view of that height at the top of the window's decor view. The height is measured through
 * getStatusBarHeight and cached in a static shared by every call. The plain variants act from
 * Lollipop up and use the translucent-status flag on KitKat. The black variants also ask for dark
 * status-bar icons, which needs Marshmallow, so they use the KitKat path below it. Below KitKat
 * every method does nothing.
 */
package com.welnerio.cl.yj.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welnerio.cl.yj.R;

public class ScreenUtil {
	private static final String TAG = "ScreenUtil";
	/**
	 * This is a color resource id, not an ARGB value, because it reaches setBackgroundResource;
	 * only the one-argument setImmerseLayout reads it, and setColor changes it for later calls.
	 */
	private static int color = R.color.title_bar_bg_color;

	public static int getColor() {
		return color;
	}

	public static void setColor(int color) {
		ScreenUtil.color = color;
	}

	/**
	 * Zero means not yet measured; each setter measures on first use and keeps the value in this
	 * static, and a measurement of 0 is simply retried on the next call.
	 */
	private static int statusBarHeight = 0;

	/**
	 * 应用沉浸式状态栏,状态栏透明,为指定View留出状态栏高度的顶部内边距
	 */
	public static void setImmerseLayout(Activity activity, View view) {
		if (statusBarHeight == 0)
			statusBarHeight = getStatusBarHeight(activity);
		Window win = activity.getWindow();
		// From Lollipop the window colors the status bar itself: the translucent flag is cleared,
		// drawing system bar backgrounds is enabled with a transparent color, and
		// LAYOUT_FULLSCREEN lets content start at the top of the screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View decorView = win.getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			// setSystemUiVisibility replaces the whole flag set on the decor view, so any flags
			// set on it earlier are cleared.
			decorView.setSystemUiVisibility(option);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(Color.TRANSPARENT);
			// setPadding sets all four sides, so the view's own left, right and bottom padding
			// become 0 while its top gets the bar height.
			if (view != null)
				view.setPadding(0, statusBarHeight, 0, 0);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// KitKat cannot color the status bar; the translucent flag alone lets content extend
			// under it.
			win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (view != null)
				view.setPadding(0, statusBarHeight, 0, 0);
		}
	}

	/**
	 * 应用沉浸式状态栏,在状态栏位置加一条默认颜色的色条
	 */
	public static void setImmerseLayout(Activity activity) {
		// This calls the Activity overload of getStatusBarHeight, which uses reflection and falls
		// back to the Context overload.
		if (statusBarHeight == 0)
			statusBarHeight = getStatusBarHeight(activity);
		Window win = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View decorView = win.getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(option);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(Color.TRANSPARENT);
			// The decor view is a FrameLayout, so FrameLayout params with TOP gravity pin the
			// strip to the top edge, and because it is added last it draws over the content
			// beneath it.
			ViewGroup mDecorView = (ViewGroup) win.getDecorView();
			View mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = android.view.Gravity.TOP;
			mStatusBarTintView.setLayoutParams(layoutParams);
			mStatusBarTintView.setBackgroundResource(color);
			mStatusBarTintView.setVisibility(View.VISIBLE);
			// Each call adds a new strip and none is ever removed, so this runs once per activity
			// window.
			mDecorView.addView(mStatusBarTintView);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup mDecorView = (ViewGroup) win.getDecorView();
			View mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = android.view.Gravity.TOP;
			mStatusBarTintView.setLayoutParams(layoutParams);
			mStatusBarTintView.setBackgroundResource(color);
			mStatusBarTintView.setVisibility(View.VISIBLE);
			mDecorView.addView(mStatusBarTintView);
		}
	}

	/**
	 * 应用沉浸式状态栏,在状态栏位置加一条指定颜色的色条
	 */
	public static void setImmerseLayout(Activity activity, int colorId) {
		// Same as the one-argument form, but the strip uses the caller's colorId, which must also
		// be a resource id.
		if (statusBarHeight == 0)
			statusBarHeight = getStatusBarHeight(activity);
		Window win = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View decorView = win.getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(option);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(Color.TRANSPARENT);
			ViewGroup mDecorView = (ViewGroup) win.getDecorView();
			View mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = android.view.Gravity.TOP;
			mStatusBarTintView.setLayoutParams(layoutParams);
			mStatusBarTintView.setBackgroundResource(colorId);
			mStatusBarTintView.setVisibility(View.VISIBLE);
			mDecorView.addView(mStatusBarTintView);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup mDecorView = (ViewGroup) win.getDecorView();
			View mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = android.view.Gravity.TOP;
			mStatusBarTintView.setLayoutParams(layoutParams);
			mStatusBarTintView.setBackgroundResource(colorId);
			mStatusBarTintView.setVisibility(View.VISIBLE);
			mDecorView.addView(mStatusBarTintView);
		}
	}

	/**
	 * 应用沉浸式状态栏,状态栏为黑色字体,为指定View留出状态栏高度的顶部内边距
	 */
	public static void setBlackImmerseLayout(Activity activity, View view) {
		if (statusBarHeight == 0)
			statusBarHeight = getStatusBarHeight(activity);
		Window win = activity.getWindow();
		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from Marshmallow, so API 21 and 22 take the
		// KitKat branch here, unlike in setImmerseLayout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View decorView = win.getDecorView();
			// The light-status-bar flag draws the bar's icons dark, for a light background behind
			// them.
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			decorView.setSystemUiVisibility(option);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(Color.TRANSPARENT);
			if (view != null)
				view.setPadding(0, statusBarHeight, 0, 0);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (view != null)
				view.setPadding(0, statusBarHeight, 0, 0);
		}
	}

	/**
	 * 应用沉浸式状态栏,状态栏为黑色字体,在状态栏位置加一条透明色条
	 */
	public static void setBlackImmerseLayout(Activity activity) {
		if (statusBarHeight == 0)
			statusBarHeight = getStatusBarHeight(activity);
		Window win = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View decorView = win.getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			decorView.setSystemUiVisibility(option);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(Color.TRANSPARENT);
			ViewGroup mDecorView = (ViewGroup) win.getDecorView();
			View mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = android.view.Gravity.TOP;
			mStatusBarTintView.setLayoutParams(layoutParams);
			// The strip is transparent, so whatever is drawn beneath it shows through and it adds
			// no color of its own.
			mStatusBarTintView.setBackgroundColor(Color.TRANSPARENT);
			mStatusBarTintView.setVisibility(View.VISIBLE);
			mDecorView.addView(mStatusBarTintView);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup mDecorView = (ViewGroup) win.getDecorView();
			View mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = android.view.Gravity.TOP;
			mStatusBarTintView.setLayoutParams(layoutParams);
			mStatusBarTintView.setBackgroundColor(Color.TRANSPARENT);
			mStatusBarTintView.setVisibility(View.VISIBLE);
			mDecorView.addView(mStatusBarTintView);
		}
	}

	/**
	 * 应用沉浸式状态栏,状态栏为黑色字体,在状态栏位置加一条指定颜色的色条
	 */
	public static void setBlackImmerseLayout(Activity activity, int colorId) {
		// The dark-icon form with a strip in the caller's colorId resource.
		if (statusBarHeight == 0)
			statusBarHeight = getStatusBarHeight(activity);
		Window win = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View decorView = win.getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			decorView.setSystemUiVisibility(option);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			win.setStatusBarColor(Color.TRANSPARENT);
			ViewGroup mDecorView = (ViewGroup) win.getDecorView();
			View mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = android.view.Gravity.TOP;
			mStatusBarTintView.setLayoutParams(layoutParams);
			mStatusBarTintView.setBackgroundResource(colorId);
			mStatusBarTintView.setVisibility(View.VISIBLE);
			mDecorView.addView(mStatusBarTintView);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup mDecorView = (ViewGroup) win.getDecorView();
			View mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
			layoutParams.gravity = android.view.Gravity.TOP;
			mStatusBarTintView.setLayoutParams(layoutParams);
			mStatusBarTintView.setBackgroundResource(colorId);
			mStatusBarTintView.setVisibility(View.VISIBLE);
			mDecorView.addView(mStatusBarTintView);
		}
	}

	/**
	 * 获取状态栏高度
	 * 
	 * @param activity
	 *            当前要获取状态栏高度的Activity
	 * @return 状态栏高度
	 */
	public static int getStatusBarHeight(Activity activity) {
		// This local shadows the static cache; this method only measures and never stores.
		int statusBarHeight = 0;
		try {
			// Reads the internal status_bar_height resource id by reflection. Where the platform
			// blocks that, the public lookup of the Context overload gives the height.
			Class<?> classZ = Class.forName("com.android.internal.R$dimen");
			Object mObject = classZ.newInstance();
			// The field value is a resource id, read from a fresh instance, turned into a string
			// and parsed back to int; getDimensionPixelSize then converts it to pixels, so a 24dp
			// dimension on a 3.0-density screen gives 72.
			int mField = Integer.parseInt(classZ.getField("status_bar_height")
					.get(mObject).toString());
			statusBarHeight = activity.getResources().getDimensionPixelSize(
					mField);
		} catch (Exception e) {
			// The cast selects the Context overload; without it the call would resolve to this
			// method and recurse. Any Exception lands here, including a missing class, a missing
			// field or a parse failure.
			statusBarHeight = getStatusBarHeight((Context) activity);
		}
		return statusBarHeight;
	}

	/**
	 * 获取状态栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		// getIdentifier returns 0 for an unknown name, which skips the lookup and returns 0;
		// callers then leave their cache at 0 and measure again on the next call.
		int result = 0;
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;

	}
}
