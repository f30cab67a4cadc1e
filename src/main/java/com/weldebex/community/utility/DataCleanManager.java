/*
 * Empties the app's cache, files and preferences folders through one recursive helper. The helper
 * removes each directory's contents but leaves the directory itself.
 */
package com.weldebex.community.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除本应用的缓存和本地数据
 */
public class DataCleanManager {

	/** 清除内部缓存 (/data/data/包名/cache) */
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	/** 清除外部缓存 (/mnt/sdcard/Android/data/包名/cache) */
	public static void cleanExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteContents(context.getExternalCacheDir());
		}
	}

	/** 清除 SharedPreferences (/data/data/包名/shared_prefs) */
	public static void cleanSharedPreference(Context context) {
		deleteContents(new File(context.getFilesDir().getParentFile(), "shared_prefs"));
	}

	/** 清除 /data/data/包名/files 下的内容 */
	public static void cleanFiles(Context context) {
		deleteContents(context.getFilesDir());
	}

	private static void deleteContents(File directory) {
		// A null or non-directory target is skipped, so an absent external cache does nothing.
		if (directory == null || !directory.isDirectory()) {
			return;
		}
		File[] items = directory.listFiles();
		if (items == null) {
			return;
		}
		for (File item : items) {
			if (item.isDirectory()) {
				// Children are removed first because File.delete cannot remove a non-empty
				// directory. Failed deletions are ignored, so leftovers remain without notice.
				deleteContents(item);
			}
			item.delete();
		}
	}
}
