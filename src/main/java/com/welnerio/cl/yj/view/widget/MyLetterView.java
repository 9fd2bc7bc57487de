/*
 * Vertical index bar that splits its height evenly among fixed labels, draws each label centered
 * in its slot, and maps the touch height to a slot. The slot under the finger is highlighted and
 * reported to the listener only when it changes. Lifting the finger or cancelling clears the
 * highlight.
 */
package com.welnerio.cl.yj.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的索引条（定位、最近、热门、A-Z、#），触摸或滑动到某项时回调 OnSlidingListener。
 */
public class MyLetterView extends View {

	private static final String[] LABELS = { "定位", "最近", "热门", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnSlidingListener mOnSlidingListener;
	/** 当前按下的索引，-1 表示无 */
	private int choose = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a bar 600 px tall with 30 labels gives 20 px slots.
		float itemHeight = (float) getHeight() / LABELS.length;
		Paint.FontMetrics fm = paint.getFontMetrics();
		for (int i = 0; i < LABELS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			// Subtracting half of ascent plus descent shifts the baseline so each glyph is
			// centered vertically in its slot.
			float y = itemHeight * i + itemHeight / 2 - (fm.ascent + fm.descent) / 2;
			canvas.drawText(LABELS[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: at 600 px with 30 labels, y=250 gives 250/600×30 = 12.5, truncated to 12, which
		// is label J; a y past the bottom gives 30 or more and is ignored.
		int index = (int) (event.getY() / getHeight() * LABELS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Skipping an unchanged index stops a drag within one slot from calling the listener
			// again and again.
			if (index != choose && index >= 0 && index < LABELS.length) {
				choose = index;
				if (mOnSlidingListener != null) {
					mOnSlidingListener.sliding(LABELS[index]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	public void setOnSlidingListener(OnSlidingListener listener) {
		this.mOnSlidingListener = listener;
	}

	/** 滑动到某个索引项 */
	public interface OnSlidingListener {
		void sliding(String str);
	}
}
