/*
 * Parses dropdown options from a JSON reply. list builds new DropItem objects and never touches
 * its own fields, so any instance, even an empty one, can act as the parser. Elements of data that
 * are not objects are skipped, and optString keeps a missing id or name from coming out as null.
 */
package com.welnerio.cl.yj.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 下拉选项 */
public class DropItem {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** 读取 {"data":[{"id","name"}...]}，没有 data 时为空列表 */
    public List<DropItem> list(JSONObject json) {
        List<DropItem> items = new ArrayList<DropItem>();
        JSONArray array = json.optJSONArray("data");
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                DropItem item = new DropItem();
                item.id = obj.optString("id");
                item.name = obj.optString("name");
                items.add(item);
            }
        }
        return items;
    }
}
