/*
 * User record read from JSON. from fills this same object and returns it, so new User().from(text)
 * works in one expression. Malformed text throws before any field changes.
 */
package com.welnerio.cl.yj.model;

import org.json.JSONException;
import org.json.JSONObject;

/** 用户 */
public class User {

    private String id;
    private String mobile;

    public String getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    /** 读取 {"id","mobile"} */
    public void parse(JSONObject json) {
        id = json.optString("id");
        mobile = json.optString("mobile");
    }

    /** 从 JSON 文本填充，返回本用户 */
    public User from(String json) throws JSONException {
        parse(new JSONObject(json));
        return this;
    }
}
