/*
 * GridView that measures its full content height instead of scrolling.
 */
package com.welnerio.cl.yj.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 展开全部行的 GridView（放在 ListView 的行中使用）。
 */
public class ExpandableGridView extends GridView {

	public ExpandableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST height this large lets GridView measure every row and report its full height;
		// the shift keeps the value within the 30 bits a MeasureSpec can hold.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
