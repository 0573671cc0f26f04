/*
 * Listener that ignores every completion, for callers that want no callback.
 */
package tw.mivetra.lazyimageloader.library;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class SimpleImageLoaderListener implements ImageLoaderListener {
    @Override
    public void onLoadingComplete(String url, ImageView image, Bitmap bitmap) {

    }
}
