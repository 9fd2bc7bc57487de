/*
 * Loads local image files into views away from the main thread. loadImage records which path each
 * ImageView last asked for. loadDrawable first checks a shared LruCache keyed by sample rate and
 * path; on a miss it decodes on the AsyncTask pool and posts the result to the main looper. The
 * callback sets the bitmap only if the view still wants that path, so reused list rows never show
 * an older image.
 */
package com.welnerio.cl.yj.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 本地图片加载：在后台线程按采样率解码（不超过屏幕大小），内存缓存，结果在主线程交付
 */
public class SDCardImageLoader {
	/** 所有实例共用，占最大内存的1/8 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Sizing entries in bytes makes the limit above a byte budget; for example, a 64 MB
			// heap allows 8 MB of bitmaps.
			return value.getByteCount();
		}
	};

	private final int screenW;
	private final int screenH;
	/** 每个ImageView最后请求的图片，复用的列表行只显示最后一次请求的图片 */
	private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	public SDCardImageLoader(int screenW, int screenH) {
		this.screenW = screenW;
		this.screenH = screenH;
	}

	/**
	 * 加载图片到ImageView（在主线程调用）
	 */
	public void loadImage(int sampleRate, final String path, final ImageView imageView) {
		// The path is recorded before loading starts, so a cache hit, which calls back at once,
		// already sees it as the current request.
		requests.put(imageView, path);
		loadDrawable(sampleRate, path, new ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap) {
				if (path.equals(requests.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * 加载图片，解码成功后在主线程回调
	 */
	public void loadDrawable(final int sampleRate, final String path, final ImageCallback callback) {
		// The key includes the sample rate, so the same file at rates 1 and 2 is cached as two
		// separate entries.
		final String key = sampleRate + ":" + path;
		Bitmap cached = cache.get(key);
		if (cached != null) {
			callback.imageLoaded(cached);
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Rates below 1 are raised to 1 before decoding.
				final Bitmap bitmap = ImageUtil.decodeToFit(path, Math.max(1, sampleRate), screenW, screenH);
				// A failed decode never calls back, so the view keeps whatever it showed before.
				if (bitmap == null) {
					return;
				}
				cache.put(key, bitmap);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(bitmap);
					}
				});
			}
		});
	}

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap);
	}
}
