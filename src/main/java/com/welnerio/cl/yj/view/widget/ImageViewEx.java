/*
 * Plain ImageView subclass that adds only the XML inflation constructor and no behavior of its
 * own.
 */
package com.welnerio.cl.yj.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 登录页的头像控件。
 */
public class ImageViewEx extends ImageView {

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
