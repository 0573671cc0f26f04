package tw.mivetra.weaklib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decoding helpers that keep large images within a requested size.
 */
public class ImageHelper {

	/**
	 * Reads only the bounds: outSize[0] the width, outSize[1] the height. False when the data is
	 * no image.
	 */
	public static boolean decodeImageBounds(InputStream is, int[] outSize) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, o);
		outSize[0] = o.outWidth;
		outSize[1] = o.outHeight;
		return o.outWidth > 0 && o.outHeight > 0;
	}

	/**
	 * The largest power of two that keeps the image at least reqWidth x reqHeight; 1 when it is
	 * already smaller.
	 */
	public static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	public static BitmapFactory.Options getDefaultOptions() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return o;
	}

	/**
	 * Decodes the file with opts, then scales it down, keeping its aspect, when it is still larger
	 * than reso. Null when the file cannot be decoded.
	 */
	public static Bitmap decodeBitmap(String path, BitmapFactory.Options opts, int[] reso) {
		Bitmap b = BitmapFactory.decodeFile(path, opts);
		if (b == null || (b.getWidth() <= reso[0] && b.getHeight() <= reso[1])) {
			return b;
		}
		float scale = Math.min((float) reso[0] / b.getWidth(), (float) reso[1] / b.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, (int) (b.getWidth() * scale)),
				Math.max(1, (int) (b.getHeight() * scale)), true);
		if (scaled != b) {
			b.recycle();
		}
		return scaled;
	}
}
