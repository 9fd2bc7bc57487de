/*
 * Thin wrappers over android.util.Log with one fixed tag. String.valueOf turns a null message into
 * the text "null" instead of passing null on.
 */
package com.welnerio.cl.yj.log;

import android.util.Log;

/** 日志 */
public class AppLogger {

    private static final String TAG = "yj";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
