/*
 * Ignores every callback, so with it installed the loader never sets loaded bitmaps on views.
 */
package tw.mivetra.xgallery.lazylist;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class SimpleImageLoaderListener implements ImageLoaderListener {
	@Override
	public void onLoadingComplete(String imageUri, ImageView view, Bitmap bitmap) {
		// Do nothing
	}
}
