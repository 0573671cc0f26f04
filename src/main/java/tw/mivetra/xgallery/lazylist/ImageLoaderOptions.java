/*
 * Loading settings, where -1 and null mean unset: a stub resource, the decode target size and
 * scale type, a cache folder, and hooks to derive cache ids and to adjust each HTTP connection.
 */
package tw.mivetra.xgallery.lazylist;

import java.net.HttpURLConnection;

public class ImageLoaderOptions {
	public interface OnPostCfgHttpConn {
		void postCfgHttpConn(HttpURLConnection conn);
	}

	public interface OnGenerateUniqueId {
		String generateUniqueId(String url);
	}

	private final static int DEFAULT_WORKING_THREAD = 5;

	public final static int SCALE_TYPE_DEFAULT = 1;
	public final static int SCALE_TYPE_CROP = 2;

	public int working_thread = -1;
	public int display_stub = -1;
	public float scaleWidth = -1;
	public float scaleHeight = -1;
	public int scaleType = -1;
	public String cacheFolder = null;
	
	public OnGenerateUniqueId onGenerateUniqueId = null;
	public OnPostCfgHttpConn onPostCfgHttpConn = null;
	
	/**
	 * The only way to get an instance: 48x48, stretch scaling, five threads and no stub.
	 */
	public static ImageLoaderOptions getDefaultOptions() {
		ImageLoaderOptions options = new ImageLoaderOptions();
		options.working_thread = DEFAULT_WORKING_THREAD;
		options.scaleType = SCALE_TYPE_DEFAULT;
		options.scaleWidth = options.scaleHeight = 48.f;
		
		return options;
	}
	
	private ImageLoaderOptions() {}

	/**
	 * Copies only the stub, scaling and cache folder; working_thread and both callbacks keep their
	 * own values, and a null argument changes nothing.
	 */
	public void copy(ImageLoaderOptions option) {
		if (null == option) {
			return;
		} else {
			display_stub = option.display_stub;
			scaleType = option.scaleType;
			scaleWidth = option.scaleWidth;
			scaleHeight = option.scaleHeight;
			cacheFolder = option.cacheFolder;
		}
		
	}

	
}
