/*
 * Receives each worker-loaded bitmap after it is set on its view.
 */
package tw.mivetra.lazyimageloader.library;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoaderListener {
    void onLoadingComplete(String url, ImageView image, Bitmap bitmap);
}
