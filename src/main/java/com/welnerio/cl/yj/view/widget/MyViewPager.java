/*
 * ViewPager subclass that adds only the XML constructor, so layouts can refer to it by this class
 * name.
 */
package com.welnerio.cl.yj.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主页的页面容器，每页一个 WebFragment。
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
