/*
 * Loads the bundled area list into three static tables shared by the whole app: cities in file
 * order, each city's districts keyed by city code, and a code-to-name map covering both levels.
 * load empties all three first, so calling it again rebuilds them rather than appending. A read or
 * parse error is only logged, and whatever was filled before the failure stays.
 */
package com.welnerio.cl.yj.model.areas;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 读取随应用发布的地区数据 assets/areas.json */
public class JsonAreaManager {

    /** 城市 */
    public static List<Areas> parent = new ArrayList<Areas>();
    /** 城市编码 → 区县 */
    public static Map<String, List<Areas>> child = new HashMap<String, List<Areas>>();
    /** 编码 → 名称（城市与区县） */
    public static Map<String, String> more = new HashMap<String, String>();

    private static JsonAreaManager instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized JsonAreaManager getInstance() {
        if (instance == null) {
            instance = new JsonAreaManager();
        }
        return instance;
    }

    /** Reads the asset again; what an earlier load put in is replaced. */
    public synchronized void load() {
        parent.clear();
        child.clear();
        more.clear();
        try {
            // Expected shape: {"data":[{code, address, spell, child:[{code, address, spell}…]}…]}.
            // A missing top-level data array throws and is logged.
            JSONArray cities = new JSONObject(read("areas.json")).getJSONArray("data");
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                Areas c = area(city);
                parent.add(c);
                List<Areas> districts = new ArrayList<Areas>();
                JSONArray array = city.optJSONArray("child");
                // A city without a child array still gets an entry, with an empty district list.
                for (int j = 0; array != null && j < array.length(); j++) {
                    districts.add(area(array.getJSONObject(j)));
                }
                // If two cities share a code, only the later district list is kept here, though
                // both cities stay in parent.
                child.put(c.getCode(), districts);
            }
        } catch (IOException e) {
            AppLogger.e(e);
        } catch (JSONException e) {
            AppLogger.e(e);
        }
    }

    private static Areas area(JSONObject obj) {
        Areas areas = new Areas(obj.optString("address"), obj.optString("spell"));
        areas.setCode(obj.optString("code"));
        // Every area built here, city or district, is recorded in more. A later area with the same
        // code overwrites the earlier name.
        more.put(areas.getCode(), areas.getAddress());
        return areas;
    }

    private static String read(String asset) throws IOException {
        InputStream in = App.getContext().getAssets().open(asset);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded only after the whole asset is read, so a multi-byte UTF-8
            // character split across two buffer reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
