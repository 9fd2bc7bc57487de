/*
 * Immutable description of one bottom tab from the config index. When ObjectParent builds it, all
 * four fields come from optString and so are never null.
 */
package com.welnerio.cl.yj.model;

/** 底部标签：名称、页面地址、普通与选中图标文件名 */
public class Tab {

    private String name;
    private String url;
    private String normal;
    private String active;

    public Tab(String name, String url, String normal, String active) {
        this.name = name;
        this.url = url;
        this.normal = normal;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getNormal() {
        return normal;
    }

    public String getActive() {
        return active;
    }
}
