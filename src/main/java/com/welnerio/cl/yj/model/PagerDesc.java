/*
 * Immutable rectangle of four pixel edges, given in top, left, right, bottom order. Only top and
 * bottom can be read back.
 */
package com.welnerio.cl.yj.model;

/** 页面中一块区域的位置（px） */
public class PagerDesc {

    private int top;
    private int left;
    private int right;
    private int bottom;

    public PagerDesc(int top, int left, int right, int bottom) {
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }
}
