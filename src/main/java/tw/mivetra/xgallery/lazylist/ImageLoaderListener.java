/*
 * Receives each loaded bitmap in place of the loader setting it on the view.
 */
package tw.mivetra.xgallery.lazylist;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoaderListener {
	void onLoadingComplete(String imageUri, ImageView view, Bitmap bitmap);
}
