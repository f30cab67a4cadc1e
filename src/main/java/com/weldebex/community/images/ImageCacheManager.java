/*
 * Gives all screens one lazily built Volley ImageLoader on the shared request queue, backed by a
 * single in-memory bitmap cache. Nothing is written to disk here.
 */
package com.weldebex.community.images;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.weldebex.community.MainApplication;

/**
 * 网络图片加载：共用请求队列的 ImageLoader，内存中以 LruCache 缓存图片。
 */
public class ImageCacheManager {

	private static ImageCacheManager instance;

	private ImageLoader mImageLoader;

	public static synchronized ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(MainApplication.getRequestQueue(), new BitmapLruCache());
		}
		return mImageLoader;
	}

	/** 以 KB 计，占可用内存的八分之一 */
	private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		BitmapLruCache() {
			// For example, a 64 MB heap limit is 65536 KB, which allows 8192 KB of bitmaps.
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Sizes are counted in KB to match the cap. A 100x100 ARGB_8888 bitmap is 40000 bytes,
			// counted as 39.
			return bitmap.getByteCount() / 1024;
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
