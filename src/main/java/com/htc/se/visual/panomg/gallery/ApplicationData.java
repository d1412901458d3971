/*
 * One process-wide holder, built when the class loads, that shares a list of PanImgObject entries
 * and two LRU bitmap caches keyed by path between the screens. The list and caches are returned
 * themselves, so a change made by one caller is seen by all.
 */
package com.htc.se.visual.panomg.gallery;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.ArrayList;

/**
 * State shared by the gallery, grid and editor screens for the life of the process: the list of
 * panorama files and the two bitmap caches keyed by file path.
 */
public class ApplicationData {
	/**
	 * Built eagerly, so getInstance never returns null.
	 */
	private static final ApplicationData sInstance = new ApplicationData();

	private final ArrayList<PanImgObject> mPanImgList = new ArrayList<PanImgObject>();
	private final LruCache<String, Bitmap> mCache;
	private final LruCache<String, Bitmap> mThumbnailCache;

	private ApplicationData() {
		// Each cache may hold an eighth of the heap. Sizes are counted in kilobytes so they fit an
		// int however large the heap is.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Example: a 256 MB heap gives maxKb 262144, so each cache may hold up to 32768 KB of
		// bitmaps.
		mCache = new BitmapCache(maxKb / 8);
		mThumbnailCache = new BitmapCache(maxKb / 8);
	}

	public static ApplicationData getInstance() {
		return sInstance;
	}

	public ArrayList<PanImgObject> getPanImgList() {
		return mPanImgList;
	}

	/**
	 * Appends one image to the list.
	 */
	public void addPanImg(PanImgObject panImgObject) {
		mPanImgList.add(panImgObject);
	}

	public void clearImgList() {
		mPanImgList.clear();
	}

	/**
	 * Gallery-size bitmaps.
	 */
	public LruCache<String, Bitmap> getCache() {
		return mCache;
	}

	/**
	 * Grid thumbnails.
	 */
	public LruCache<String, Bitmap> getThumbnailCache() {
		return mThumbnailCache;
	}

	private static class BitmapCache extends LruCache<String, Bitmap> {
		BitmapCache(int maxKb) {
			super(maxKb);
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Counted in KB to match maxKb: a 1000x500 ARGB_8888 bitmap has 4000 row bytes, so
			// 4000 * 500 / 1024 = 1953.
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}
	}
}
