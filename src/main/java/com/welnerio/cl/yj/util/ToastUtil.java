/*
 * Shows short or long toasts, using the application context unless one is passed in. Every
 * overload goes through show, which displays at once on the main thread and otherwise posts to the
 * main looper.
 */
package com.welnerio.cl.yj.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welnerio.cl.yj.App;

/**
 * 提示工具类，可在任意线程调用（非主线程时转到主线程显示）
 */
public class ToastUtil {

	public static void showShortToast(String msg) {
		show(App.getContext(), msg, Toast.LENGTH_SHORT);
	}

	public static void showShortToast(int resId) {
		// The resource string is looked up on the calling thread, before any hand-off to the main
		// thread.
		show(App.getContext(), App.getContext().getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showLongToast(String msg) {
		show(App.getContext(), msg, Toast.LENGTH_LONG);
	}

	public static void showLongToast(int resId) {
		show(App.getContext(), App.getContext().getString(resId), Toast.LENGTH_LONG);
	}

	public static void showLongToast(Context context, String msg) {
		show(context, msg, Toast.LENGTH_LONG);
	}

	private static void show(final Context context, final String msg, final int duration) {
		// Comparing loopers detects the main thread; a background thread without a looper gets
		// null, which also takes the posting path.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, duration).show();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, duration).show();
			}
		});
	}
}
