/*
 * Image cropping view. A single Matrix maps the bitmap onto the view: one-finger drags translate
 * it, and pinch gestures scale it around the pinch focus. A centered square frame with a dimmed
 * surround marks the crop area. fitFrame resets the matrix whenever the bitmap or view size
 * changes, and clip() renders with the same matrix into a bitmap the size of the frame, so the
 * result matches the screen. A tap that stays within the touch slop triggers performClick.
 */
package com.welnerio.cl.yj.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 头像裁剪控件：图片可拖动、双指缩放，居中固定一个正方形裁剪框（框外变暗），
 * clip() 返回框内的图片。单击（无拖动）触发 OnClickListener。
 */
public class ImageClipLayout extends View {

	private Bitmap mBitmap;
	/**
	 * The only transform state; drags and pinches post their changes onto it, so their effects
	 * build up in order.
	 */
	private final Matrix mMatrix = new Matrix();
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mShadowPaint = new Paint();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector mScaleDetector;
	private final int mTouchSlop;
	/** 裁剪框左右留白(px) */
	private final int mPadding;

	/**
	 * NaN means no drag start point is known yet, so the next move only records a start point and
	 * does not translate.
	 */
	private float mLastX = Float.NaN, mLastY = Float.NaN, mDownX, mDownY;
	private boolean mMoved;

	public ImageClipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mPadding = (int) (20 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mShadowPaint.setColor(0xaa000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(density);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float f = detector.getScaleFactor();
				mMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				invalidate();
				return true;
			}
		});
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		fitFrame();
		invalidate();
	}

	/** 正方形裁剪框，居中 */
	private RectF frame() {
		// Example: a 1080×1920 view at density 3 has padding 60, so side = 1080−120 = 960, left =
		// 60 and top = 480.
		float side = Math.min(getWidth(), getHeight()) - 2 * mPadding;
		float left = (getWidth() - side) / 2;
		float top = (getHeight() - side) / 2;
		return new RectF(left, top, left + side, top + side);
	}

	/** 图片缩放到刚好铺满裁剪框并居中 */
	private void fitFrame() {
		mMatrix.reset();
		// Before layout the width is 0, so fitting waits for onSizeChanged to call this again.
		if (mBitmap == null || getWidth() == 0) {
			return;
		}
		RectF f = frame();
		// Taking the larger ratio covers the whole frame: a 2000×1000 bitmap in a 960 frame uses
		// max(0.48, 0.96) = 0.96, giving 1920×960, which extends past the frame on the sides.
		float scale = Math.max(f.width() / mBitmap.getWidth(), f.height() / mBitmap.getHeight());
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(f.centerX() - mBitmap.getWidth() * scale / 2,
				f.centerY() - mBitmap.getHeight() * scale / 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitFrame();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
		}
		RectF f = frame();
		// Four rectangles dim the areas above, below, left and right of the frame without drawing
		// over it.
		canvas.drawRect(0, 0, getWidth(), f.top, mShadowPaint);
		canvas.drawRect(0, f.bottom, getWidth(), getHeight(), mShadowPaint);
		canvas.drawRect(0, f.top, f.left, f.bottom, mShadowPaint);
		canvas.drawRect(f.right, f.top, getWidth(), f.bottom, mShadowPaint);
		canvas.drawRect(f, mBorderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first, so pinches update the matrix while the switch
		// below handles drags.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// 手指数变化后重新取拖动起点，避免图片跳动
			mMoved = true;
			mLastX = mLastY = Float.NaN;
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags are ignored when more than one finger is down or a pinch is in progress, so
			// dragging and scaling don't conflict.
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				float x = event.getX(), y = event.getY();
				if (!Float.isNaN(mLastX)) {
					mMatrix.postTranslate(x - mLastX, y - mLastY);
					invalidate();
				}
				mLastX = x;
				mLastY = y;
				if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
					mMoved = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved) {
				performClick();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 返回裁剪框内的图片（与屏幕上所见一致）。
	 */
	public Bitmap clip() {
		RectF f = frame();
		// The output is the frame size in view pixels, not the bitmap's own resolution, so detail
		// lost by zooming out stays lost.
		Bitmap out = Bitmap.createBitmap((int) f.width(), (int) f.height(), Bitmap.Config.ARGB_8888);
		if (mBitmap != null) {
			Canvas canvas = new Canvas(out);
			// Shifting the canvas by the frame origin puts the frame's top-left corner at 0,0
			// while using the same matrix as onDraw.
			canvas.translate(-f.left, -f.top);
			canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
		}
		return out;
	}
}
