/*
 * Caches a row's child views in a SparseArray kept in the row's tag, so findViewById runs once per
 * id. The tag must not be used for anything else, or the cast fails. An id that is not found is
 * cached as null and looked up again next time.
 */
package com.welnerio.cl.yj.model;

import android.util.SparseArray;
import android.view.View;

/** 列表行的子控件缓存，存放在行的 tag 中 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> holder = (SparseArray<View>) view.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            view.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = view.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
