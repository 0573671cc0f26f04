package tw.mivetra.lazyimageloader.library;

import android.content.Context;

import java.io.File;

/**
 * Files holding downloaded images, one per URL, named by the URL's hash.
 */
public class DiskCache {

    private File mCacheDir = null;

    public DiskCache(Context context) {
        mCacheDir = new File(context.getCacheDir(), "lazyimageloader");
    }

    /**
     * The file for url, in options.cacheFolder when that is set. The folder is made when missing.
     */
    public File getDiskCache(String url, ImageLoaderOptions options) {
        File dir = (options != null && options.cacheFolder != null) ? new File(options.cacheFolder) : mCacheDir;
        dir.mkdirs();
        return new File(dir, String.valueOf(url.hashCode()));
    }
}
