package tw.mivetra.lazyimageloader.library;

import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.mivetra.weaklib.ImageHelper;
import tw.mivetra.weaklib.net.NetHelper;

/**
 * Stream and decoding helpers of the image loaders (this library's and the app's lazylist).
 */
public class Utils {

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[8192];
        int count;
        while ((count = is.read(bytes)) != -1) {
            os.write(bytes, 0, count);
        }
    }

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeSilence(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * The options every decode starts from.
     */
    public static BitmapFactory.Options getDefaultOptions() {
        return ImageHelper.getDefaultOptions();
    }

    public static String getEncodeURL(String url) {
        return NetHelper.getEncodeURL(url);
    }
}
