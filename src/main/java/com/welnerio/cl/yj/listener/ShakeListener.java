/*
 * start registers for accelerometer readings at game rate, and stop unregisters. Each accepted
 * reading is compared with the previous one by the length of the change vector. Readings are
 * throttled by their own sensor timestamps, not by the wall clock.
 */
package com.welnerio.cl.yj.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：监听加速度传感器，两次读数间加速度变化超过阈值时回调 OnShakeListener。
 */
public class ShakeListener implements SensorEventListener {

	/** 加速度变化阈值(m/s²) */
	private static final float SHAKE_THRESHOLD = 15f;
	/** 两次读数的最小间隔(ms) */
	private static final long INTERVAL = 100;

	private final SensorManager mSensorManager;
	private OnShakeListener mOnShakeListener;
	private boolean mHasLast;
	private long mLastTime;
	private float mLastX, mLastY, mLastZ;

	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/** 开始监听 */
	public void start() {
		// Cleared so the first reading after a restart only sets the baseline instead of being
		// compared with a stale one.
		mHasLast = false;
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/** 停止监听 */
	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mOnShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = event.timestamp / 1000000; // 读数时间(ms)
		// Readings less than 100 ms after the last accepted one are dropped without moving the
		// baseline.
		if (mHasLast && now - mLastTime < INTERVAL) {
			return;
		}
		float x = event.values[0], y = event.values[1], z = event.values[2];
		float dx = x - mLastX, dy = y - mLastY, dz = z - mLastZ;
		boolean compare = mHasLast;
		mHasLast = true;
		mLastTime = now;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		// From (0, 0, 9.8) to (12, 9, 9.8), the change is sqrt(144 + 81 + 0) = 15. That does not
		// exceed 15, so there is no shake; any larger jump fires onShake.
		if (compare && Math.sqrt(dx * dx + dy * dy + dz * dz) > SHAKE_THRESHOLD && mOnShakeListener != null) {
			mOnShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** 摇晃回调 */
	public interface OnShakeListener {
		void onShake();
	}
}
