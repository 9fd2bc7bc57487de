/*
 * Merges the two page-package index documents into one object. inflate can be called once with the
 * config document and once with the splash document. Each call replaces only the list whose key it
 * finds and leaves the other list as it was.
 */
package com.welnerio.cl.yj.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** config/index.json 的标签与 splash/index.json 的引导图 */
public class ObjectParent {

    private List<Tab> tabs = new ArrayList<Tab>();
    private List<String> splash = new ArrayList<String>();

    /** Fills whichever part the document holds: "tabs", "splash" or both. */
    public void inflate(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("tabs");
        if (array != null) {
            tabs.clear();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on an element that is not an object, leaving tabs cleared
                // and only partly refilled.
                JSONObject tab = array.getJSONObject(i);
                tabs.add(new Tab(tab.optString("name"), tab.optString("url"),
                        tab.optString("normal"), tab.optString("active")));
            }
        }
        array = json.optJSONArray("splash");
        if (array != null) {
            splash.clear();
            for (int i = 0; i < array.length(); i++) {
                splash.add(array.getString(i));
            }
        }
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public List<String> getSplash() {
        return splash;
    }
}
