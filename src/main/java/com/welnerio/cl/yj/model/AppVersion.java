/*
 * Mutable pair of version strings for the two page packages. parse uses optString, so a missing
 * key never yields null.
 */
package com.welnerio.cl.yj.model;

import org.json.JSONObject;

/** 页面包版本：config 与 splash */
public class AppVersion {

    private String config;
    private String splash;

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getSplash() {
        return splash;
    }

    public void setSplash(String splash) {
        this.splash = splash;
    }

    /** 读取 "config" 与 "splash" */
    public void parse(JSONObject json) {
        config = json.optString("config");
        splash = json.optString("splash");
    }
}
