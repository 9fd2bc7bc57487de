/*
 * A city or district with a code, a display name and a spelling that AreasPinyinComparator sorts
 * by. Objects are built from JSON, either here or by JsonAreaManager. list creates new objects and
 * never touches its own fields, so any instance can serve as the parser.
 */
package com.welnerio.cl.yj.model.areas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 地区：编码、名称、拼音（小写） */
public class Areas implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String address;
    private String spell;

    public Areas() {
    }

    public Areas(String address, String spell) {
        this.address = address;
        this.spell = spell;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSpell() {
        return spell;
    }

    /** 读取返回结果中的 data 数组 [{code, address, spell}] */
    public List<Areas> list(JSONObject res) {
        List<Areas> list = new ArrayList<Areas>();
        // A null reply, or one without a data array, gives an empty list rather than null.
        // Elements that are not objects are skipped.
        JSONArray array = res == null ? null : res.optJSONArray("data");
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                Areas areas = new Areas(obj.optString("address"), obj.optString("spell"));
                areas.setCode(obj.optString("code"));
                list.add(areas);
            }
        }
        return list;
    }
}
