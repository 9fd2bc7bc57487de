/*
 * Holds a menu title and an arbitrary tag object for the caller. The context given to the
 * constructor is not kept.
 */
package com.welnerio.cl.yj.model;

import android.content.Context;

/** 弹出菜单项 */
public class ActionItem {

    /** 显示的文字 */
    public String mTitle;
    private Object tag;

    public ActionItem(Context context, String title) {
        this.mTitle = title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
