/*
 * Orders areas by plain String comparison of their spell values. Both spells must be non-null.
 */
package com.welnerio.cl.yj.model.areas;

import java.util.Comparator;

/** 按拼音排序 */
public class AreasPinyinComparator implements Comparator<Areas> {

    @Override
    public int compare(Areas a, Areas b) {
        return a.getSpell().compareTo(b.getSpell());
    }
}
