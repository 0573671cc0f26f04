/*
 * Carries the per-request and global loader settings; -1 in display_stub, scaleWidth or
 * scaleHeight means "use the global value", and 0 in a scale size keeps the decoded size.
 * getDefaultOptions gives a 48x48 stretched scale, and newImageLoaderOptions leaves every field
 * unset.
 */
package tw.mivetra.lazyimageloader.library;

import java.net.HttpURLConnection;

public class ImageLoaderOptions {

    private static final int DEFAULT_WORKING_THREAD    = 5;
    public static final int SCALE_TYPE_DEFAULT      = 0x0001;
    public static final int SCALE_TYPE_CROP         = 0x0002;

    public int               working_thread    = -1;
    public int               display_stub      = -1;
    public float             scaleWidth        = -1f;
    public float             scaleHeight       = -1f;
    /**
     * Not replaced by the global value when -1; decodeFile treats -1 as SCALE_TYPE_DEFAULT.
     */
    public int               scaleType         = -1;
    public String            cacheFolder       = null;
    /**
     * Called on a worker thread after the default headers and timeouts are set, and before
     * connect.
     */
    public OnPostHttpConnCfg onPostCfgHttpConn = null;

    /**
     * Private, so instances come only from the two factory methods below.
     */
    private ImageLoaderOptions()
    {}

    public static ImageLoaderOptions getDefaultOptions()
    {
        ImageLoaderOptions options = new ImageLoaderOptions();
        options.working_thread = DEFAULT_WORKING_THREAD;
        options.scaleType      = SCALE_TYPE_DEFAULT;
        options.scaleWidth     = 48f;
        options.scaleHeight    = 48f;
        return options;
    }

    public static ImageLoaderOptions newImageLoaderOptions()
    {
        return new ImageLoaderOptions();
    }

    public interface OnPostHttpConnCfg
    {
        void postHttpConnCfg(HttpURLConnection conn);
    }
}
