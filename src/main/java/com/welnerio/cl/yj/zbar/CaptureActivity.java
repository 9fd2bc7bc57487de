/*
 * Scans a QR code with the old Camera API. The camera is opened in onResume and released in
 * onPause, and the preview starts once both the camera and the surface exist, whichever comes
 * second. Each preview frame is decoded with ZXing's QRCodeReader. The first success releases the
 * camera and finishes with the text; an unavailable camera or a failed preview display finishes as
 * cancelled.
 */
package com.welnerio.cl.yj.zbar;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welnerio.cl.yj.R;

import java.io.IOException;

/**
 * 扫描二维码：打开相机预览，逐帧用 ZXing 识别，识别到第一个二维码后
 * 以 RESULT_OK 返回，文本放在 extra "result" 中；返回键取消（RESULT_CANCELED）。
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Tracks the surface lifecycle separately from the camera, so onResume and surfaceCreated can
	 * each start the preview if the other has already happened.
	 */
	private boolean hasSurface = false;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture);
		SurfaceView sv_preview = findViewById(R.id.sv_preview);
		holder = sv_preview.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			// 相机不可用（被占用或无权限）
			camera = null;
		}
		if (camera == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		// The camera is released on pause so other apps can use it; onResume opens it again.
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is removed before stopping so that no frame is delivered after the
			// camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	/**
	 * 每一帧预览（NV21）：识别出二维码则返回结果，否则继续扫描。
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Drops any frame that arrives after releaseCamera has set the field to null.
		if (camera == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Uses the whole frame as the crop area; an NV21 frame begins with a full-resolution Y
		// plane, which is the only part the luminance source reads.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// 本帧没有可识别的二维码，继续扫描
			return;
		} finally {
			// Reset in finally so that state from this attempt does not carry over into the next
			// frame.
			reader.reset();
		}
		// Releasing the camera first stops further frames, so only one result is delivered.
		releaseCamera();
		Intent intent = new Intent();
		intent.putExtra("result", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
