package tw.mivetra.xgallery.lazylist;

import android.content.Context;

import java.io.File;

/**
 * Files holding downloaded images, one per URL, named by the URL's hash or by
 * options.onGenerateUniqueId when that is set.
 */
public class DiskCache {

	private File mCacheDir = null;

	public DiskCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), "lazylist");
	}

	/**
	 * The file for url, in options.cacheFolder when that is set. The folder is made when missing.
	 */
	public File getDiskCache(String url, ImageLoaderOptions options) {
		File dir = mCacheDir;
		String name = String.valueOf(url.hashCode());
		if (options != null) {
			if (options.cacheFolder != null) {
				dir = new File(options.cacheFolder);
			}
			if (options.onGenerateUniqueId != null) {
				name = options.onGenerateUniqueId.generateUniqueId(url);
			}
		}
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Deletes the default folder's file for url.
	 */
	public void clearFileCache(String url) {
		getDiskCache(url, null).delete();
	}

	/**
	 * Deletes every file in the default folder.
	 */
	public void clear() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
