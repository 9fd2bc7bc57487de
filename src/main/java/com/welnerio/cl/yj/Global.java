/*
 * Process-wide static state shared between screens: the unpacked page-package folders, their
 * parsed index, the signed-in user and the push token. Everything is a plain static field except
 * the installed package version. That version is stored in settings as JSON text under one key, so
 * it outlives the process. setAppVersion writes it as {"config":…, "splash":…}, and getAppVersion
 * reads it back through AppVersion.parse, so both sides must keep that shape.
 */
package com.welnerio.cl.yj;

import com.welnerio.cl.yj.model.AppVersion;
import com.welnerio.cl.yj.model.ObjectParent;
import com.welnerio.cl.yj.model.User;
import com.welnerio.cl.yj.util.SettingHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** 全局状态 */
public class Global {

    /** 页面包根目录 */
    public static String ITRIP_PATH;
    /** 页面包 config 目录 */
    public static String CONFIG_PATH;
    /** 页面包 splash 目录 */
    public static String SPLASH_PATH;

    /** config 与 splash 的 index.json 内容 */
    public static ObjectParent objectParent;

    /** 当前用户 */
    public static User CurrentUser;
    /** 登录状态：1 已登录，-1 登录失败 */
    public static int UserState = 0;
    /** 推送 token，推送服务设置 */
    public static String deviceToken = "";

    private static final String APP_VERSION = "app_version";

    public static void setItripPath(String path) {
        ITRIP_PATH = path;
    }

    public static String getItripPath() {
        return ITRIP_PATH;
    }

    public static void setConfigPath(String path) {
        CONFIG_PATH = path;
    }

    public static String getConfigPath() {
        return CONFIG_PATH;
    }

    public static void setSplashPath(String path) {
        SPLASH_PATH = path;
    }

    public static String getSplashPath() {
        return SPLASH_PATH;
    }

    public static void setObjectParent(ObjectParent parent) {
        objectParent = parent;
    }

    public static ObjectParent getObjectParent() {
        return objectParent;
    }

    /** 保存已安装的页面包版本 */
    public static void setAppVersion(AppVersion version) {
        try {
            JSONObject json = new JSONObject();
            json.put("config", version.getConfig());
            json.put("splash", version.getSplash());
            SettingHelper.set(App.getContext(), APP_VERSION, json.toString());
        } catch (JSONException e) {
            // A failed put is only logged. SettingHelper.set is never reached, so any previously
            // saved version stays as it was.
            e.printStackTrace();
        }
    }

    /** 已安装的页面包版本，从未记录时为 null */
    public static AppVersion getAppVersion() {
        String text = SettingHelper.getString(App.getContext(), APP_VERSION);
        if (text == null) {
            return null;
        }
        try {
            AppVersion version = new AppVersion();
            version.parse(new JSONObject(text));
            return version;
        } catch (JSONException e) {
            // Stored text that cannot be parsed gives the same null as no record at all.
            return null;
        }
    }

    public static void setUser(User user) {
        CurrentUser = user;
    }

    /** 退出登录 */
    public static void SignOut() {
        // Only the user and the state are reset. HttpClientFactory.Cookie and deviceToken are left
        // untouched.
        CurrentUser = null;
        UserState = 0;
    }
}
