/*
 * Local image helpers: read the EXIF rotation, decode a file within a size box by doubling the
 * sample size, rotate a bitmap, and save a bitmap as JPEG. SDCardImageLoader also calls
 * decodeToFit, and saveBitmap depends on FileUtil to create the target file.
 */
package com.welnerio.cl.yj.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.log.AppLogger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class ImageUtil {

	/**
	 * 读取图片EXIF中的旋转角度（0、90、180、270）
	 */
	public static int readBitmapDegree(String path) {
		try {
			// A missing orientation tag reads as ORIENTATION_NORMAL. Flipped or transposed values
			// also fall to the default, so they report 0.
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			AppLogger.e(e);
			return 0;
		}
	}

	/**
	 * 按屏幕大小缩放解码图片，不是图片时返回null
	 */
	public static Bitmap createBitmap(String path) {
		return decodeToFit(path, 1, WindowUtil.width(App.getContext()), WindowUtil.height(App.getContext()));
	}

	/**
	 * 至少按sample采样解码，仍大于width×height时采样加倍；不是图片时返回null
	 */
	static Bitmap decodeToFit(String path, int sample, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass only fills in outWidth and outHeight and allocates no pixels; a missing
		// file or a non-image leaves both non-positive.
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// Example: a 4000×3000 photo on a 1080×1920 screen, starting at sample 1, goes 1→2→4. At
		// 2, 4000/2=2000 still exceeds 1080; at 4, 4000/4=1000 does not.
		while (opts.outWidth / sample > width || opts.outHeight / sample > height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 将图片旋转指定角度
	 */
	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// The filter flag smooths the result, and the output takes the rotated bounds, so width
		// and height swap at 90 degrees.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 将图片以JPEG格式保存到指定路径
	 */
	public static void saveBitmap(Bitmap bitmap, String path) {
		FileOutputStream out = null;
		try {
			// If the file cannot be created, the null File makes the FileOutputStream constructor
			// throw; the catch below logs it and nothing is written.
			out = new FileOutputStream(FileUtil.createNewFileInSDCard(path));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (Exception e) {
			AppLogger.e(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					AppLogger.e(e);
				}
			}
		}
	}
}
