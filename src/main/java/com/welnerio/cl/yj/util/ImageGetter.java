/*
 * Shows remote images in ImageViews through one shared Universal Image Loader instance. A static
 * block configures that instance once, on first use of the class, with three option sets:
 * thumbnails with no caching, icons and avatars cached on disc, and avatars left unscaled. The
 * display methods differ only in which option set they pass, and getBitmap hands a decoded bitmap
 * to a listener instead of a view. The inflate overloads bypass that loader. They name a file in
 * the app cache directory by the DES.md5 of the URL and show it through an SDCardImageLoader sized
 * to the screen when it exists; otherwise they download it there on a serial AsyncTask.
 */
package com.welnerio.cl.yj.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.task.DownloadTask;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ImageGetter {

	private static DisplayImageOptions thumb_options;// 缩略图
	private static DisplayImageOptions icon_options;// 网络图片
	private static DisplayImageOptions avatar_options;// 头像
	private static ImageLoader mImageLoader;
	/**
	 * Decodes cache files for the inflate methods; it is built with the screen width and height
	 * read in the static block, which also reads App.getInstance and App.getContext, so those must
	 * be usable before ImageGetter is first touched.
	 */
	private static final SDCardImageLoader loader;
	private static File cacheDir;

	static {
		cacheDir = new File(App.getAppCacheDir());
		// getMemoryClass is the per-app heap limit in megabytes, so this is bytes; with a class of
		// 256 it is 268,435,456, and the quarter below gives a 67,108,864-byte (64 MB) memory
		// cache.
		int internalMemory = ((ActivityManager) App.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()
				* 1024 * 1024;
		int cacheSize = internalMemory / 4;
		thumb_options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo)
				.showImageForEmptyUri(R.drawable.logo)
				.showImageOnFail(R.drawable.logo).cacheInMemory(false)
				// 内存缓存
				.cacheOnDisc(false)
				// sdcard缓存
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.displayer(new SimpleBitmapDisplayer()).build();
		icon_options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_avatar)
				.showImageForEmptyUri(R.drawable.ic_avatar)
				.showImageOnFail(R.drawable.ic_avatar).cacheInMemory(false)
				// 内存缓存
				.cacheOnDisc(true)
				// sdcard缓存
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer()).build();
		avatar_options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_avatar)
				.showImageForEmptyUri(R.drawable.ic_avatar)
				.showImageOnFail(R.drawable.ic_avatar).cacheInMemory(false)
				// 内存缓存
				.cacheOnDisc(true)
				// sdcard缓存
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer()).build();
		// Ten loader threads take requests first in, first out; only one size of each image is
		// kept in memory, and the disc cache is capped at 31,457,280 bytes (30 MB) and 500 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(App.getInstance())
				.threadPoolSize(10)
				.threadPriority(6)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(cacheSize))
				.memoryCacheSize(cacheSize).discCacheSize(30 * 1024 * 1024)
				.discCacheFileCount(500).writeDebugLogs().build();
		// init must come before any displayImage or loadImage call, which is why it sits in the
		// static block that runs before any method here can be reached.
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(config);
		loader = new SDCardImageLoader(WindowUtil.width(App.getContext()),
				WindowUtil.height(App.getContext()));
	}

	/**
	 * Returns silently for a null view; a null or empty URL shows the icon placeholder through the
	 * empty-URI option.
	 */
	public static void getIconBitmap(ImageView view, String imageUrl) {
		if (view == null)
			return;
		mImageLoader.displayImage(imageUrl, view, icon_options);
	}

	public static void getAvatarBitmap(ImageView view, String imageUrl) {
		if (view == null)
			return;
		mImageLoader.displayImage(imageUrl, view, avatar_options);
	}

	public static void getThumbBitmap(ImageView view, String imageUrl) {
		if (view == null)
			return;
		mImageLoader.displayImage(imageUrl, view, thumb_options);
	}

	/**
	 * Uses the loader's default options rather than one of the three sets above, and reports the
	 * bitmap or the failure only to the listener.
	 */
	public static void getBitmap(String url, final ImageLoadingListener listener) {
		mImageLoader.loadImage(url, listener);
	}

	/**
	 * 加载图片 imageUrl原图链接 imageView要显示的view
	 */
	public static void inflate(final String imageUrl, final ImageView view) {
		// Because the file name is derived from the URL alone, the same URL always maps to the
		// same file, and once a download has written it, later calls take the file branch.
		final String md5FileName = DES.md5(imageUrl);
		final File file = new File(App.getAppCacheDir(), md5FileName);
		if (file.exists()) {
			// The 4 fills the position where the other overload passes its default image resource.
			loader.loadImage(4, file.getPath(), view);
		} else {
			// DownloadTask shows the file only in a view tagged with its URL.
			view.setTag(imageUrl);
			DownloadTask task = new DownloadTask(
					new DownloadTask.OnDownloadListener() {
						@Override
						public void OnProgress(long upload, long count) {

						}

						@Override
						public void OnFailed(Throwable t) {

						}

						@Override
						public void OnCompleted(String result) {

						}
					}, view);
			// SERIAL_EXECUTOR runs tasks one at a time in submission order and is shared with
			// every other AsyncTask using it in the process; the task receives the URL and the
			// destination path as its two parameters.
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, imageUrl,
					file.getPath());
		}
	}

	/**
	 * Same flow as the two-argument form, except that the caller's default image resource goes
	 * both to the file loader and to the download task.
	 */
	public static void inflate(String imageUrl, ImageView view,
			int defaultImageResource) {
		String md5FileName = DES.md5(imageUrl);
		final File file = new File(App.getAppCacheDir(), md5FileName);
		if (file.exists()) {
			loader.loadImage(defaultImageResource, file.getPath(), view);
		} else {
			DownloadTask task = new DownloadTask(
					new DownloadTask.OnDownloadListener() {
						@Override
						public void OnProgress(long upload, long count) {

						}

						@Override
						public void OnFailed(Throwable t) {

						}

						@Override
						public void OnCompleted(String result) {

						}
					}, view, defaultImageResource);
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, imageUrl,
					file.getPath());
		}
	}

	/**
	 * It does no cropping here: it uses the thumbnail options, which never cache, and forwards
	 * loading events to the listener.
	 */
	public static void getHalfHeightBitmap(ImageView view, String imageUrl,
			ImageLoadingListener listener) {
		if (view == null)
			return;
		mImageLoader.displayImage(imageUrl, view, thumb_options, listener);
	}

	/**
	 * Empties both the disc and the memory cache of the shared loader.
	 */
	public static void clearCache() {
		mImageLoader.clearDiscCache();
		mImageLoader.clearMemoryCache();
	}

}
