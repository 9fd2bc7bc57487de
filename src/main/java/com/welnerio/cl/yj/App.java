/*
 * onCreate publishes the instance to the static accessors, measures the status bar and fills the
 * area tables, so every static helper here depends on onCreate having run first. Screens register
 * with addActivity, and finish or exit later closes them all together. Each folder getter builds
 * its path from one root under external storage and creates the folder the first time it is asked
 * for.
 */
package com.welnerio.cl.yj;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.welnerio.cl.yj.model.areas.JsonAreaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open activities, the status bar height and the app's folders on
 * external storage.
 */
public class App extends Application {

    /** 应用在外部存储上的根目录名 */
    private static final String ROOT = "yj";

    /**
     * Set only in onCreate; until then getInstance, getContext and string see null.
     */
    private static App instance;

    /** 状态栏高度（px），页面地址带上 sbHeight */
    public static int sbHeight = 0;

    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Looked up by name in the platform's own resources. An id of 0 means it was not found,
        // and the height stays 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        sbHeight = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        // The city picker reads the area data on every path, not only after a sign-in.
        JsonAreaManager.getInstance().load();
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static String string(int resId) {
        return instance.getString(resId);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /** 关闭所有记录的界面 */
    public void finish() {
        // Activities that are already finishing are skipped. The list is cleared afterwards so
        // nothing stays referenced.
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /** 退出应用：关闭所有界面，不结束宿主进程 */
    public void exit() {
        finish();
    }

    /** 解压的页面包根目录 */
    public static String getAppHtmlDir() {
        // Yields <external storage>/yj/html. The config and splash getters build on this one, so
        // asking for them also creates html.
        return dir(root() + "/html");
    }

    /** 页面包的 config 目录 */
    public static String getAppHtmlCacheDir() {
        return dir(getAppHtmlDir() + "/config");
    }

    /** 页面包的 splash 目录 */
    public static String getAppSplashCacheDir() {
        return dir(getAppHtmlDir() + "/splash");
    }

    public static String getAppCacheDir() {
        return dir(root() + "/cache");
    }

    public static String getDownLoadDir() {
        return dir(root() + "/download");
    }

    public static String getImageCacheDir() {
        return dir(root() + "/images");
    }

    /** 页面 lsave 保存的文件 */
    public static String getAppStorageDir() {
        return dir(root() + "/storage");
    }

    private static String root() {
        // Read on every call rather than cached.
        return Environment.getExternalStorageDirectory().getPath() + "/" + ROOT;
    }

    /** Creates the folder when missing; the path has no trailing slash. */
    private static String dir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }
}
