/*
 * Singleton that shows remote or local images in ImageViews. displayImage records which encoded
 * URL each view wants, then either shows a memory-cached bitmap at once or shows the stub and
 * queues a job on a three-thread pool. Each worker tries the disk cache file, downloads into it on
 * a miss, decodes a scaled bitmap, stores it in the shared memory cache and posts it to the
 * handler. Views get rebound to other URLs, so the view-to-URL map is checked before loading,
 * before posting and again just before showing; a stale result is never shown. initConfig must run
 * before any image is displayed.
 */
package tw.mivetra.xgallery.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tw.mivetra.lazyimageloader.library.MemoryCache;
import tw.mivetra.lazyimageloader.library.Utils;
import tw.mivetra.xgallery.Const;

public class ImageLoader {

    /**
     * Size of the worker pool created by initConfig and restart.
     */
    private final static int FIX_THREAD = 3;
    /**
     * Latest encoded URL each view was asked to show. Weak keys let discarded views be collected,
     * and the synchronized wrapper is needed because workers read it off the UI thread.
     */
    private Map<ImageView, String> imageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
    // handler to display images in UI thread
    private final static Handler handler = new Handler();
    private ImageLoaderListener mImageLoaderListener = null;
    private ImageLoaderOptions mGlobalOptions = null;
    private Context mCtxt = null;
    /**
     * Double-checked singleton; volatile makes the fully built instance visible to other threads.
     */
    private static volatile ImageLoader loader = null;
    /**
     * Static, so initConfig takes effect only once per process, whatever options later calls pass.
     */
    private static volatile boolean bInit = false;
    /**
     * The caches are static and shared by the singleton; initConfig clears and replaces any
     * earlier ones.
     */
    private static MemoryCache memoryCache = null;
    private static DiskCache fileCache;

    private ImageLoader(Context c) {
        mCtxt = c.getApplicationContext();
    }

    /**
     * Only the first caller's context is used, and only its application context is kept, so no
     * activity is held.
     */
    public static ImageLoader getInstance(Context c) {
        if (loader == null) {
            synchronized (ImageLoader.class) {
                if (loader == null) {
                    loader = new ImageLoader(c.getApplicationContext());
                }
            }
        }
        return loader;
    }

    /**
     * Ignored after its first call; sets the global options, creates the pool and creates fresh
     * caches.
     */
    public void initConfig(ImageLoaderOptions options) {
        if (bInit)
            return;
        bInit = true;

        mGlobalOptions = options;

        if (executorService != null) {
            executorService.shutdownNow();
        }
        executorService = Executors.newFixedThreadPool(FIX_THREAD);

        if (null != memoryCache) {
            memoryCache.clear();
        }

        memoryCache = new MemoryCache();

        if (null != fileCache) {
            fileCache.clear();
        }

        fileCache = new DiskCache(mCtxt);
    }

    /**
     * Falls back to a new default set (48x48, stretch scaling) when initConfig has not run; the
     * loader itself never uses this fallback.
     */
    public ImageLoaderOptions getDefaultOptions() {
        return mGlobalOptions == null ? ImageLoaderOptions.getDefaultOptions() : mGlobalOptions;
    }

    public void displayImage(String url, ImageView imageView) {

		/* User MUST call initConfig first */
        if (mGlobalOptions == null)
            return;

        // Removing the view's entry makes any pending job for an earlier URL count as reused, so
        // it is not shown.
        if (null == url) {
            imageViews.remove(imageView);
            if (mGlobalOptions.display_stub != -1) {
                imageView.setImageResource(mGlobalOptions.display_stub);
            }
            return;
        }

        // The encoded URL is the key for the view map, the memory cache and the job.
        String encode_result_url = Utils.getEncodeURL(url);
        imageViews.put(imageView, encode_result_url);

        if (memoryCache == null) {
            memoryCache = new MemoryCache();
        }
        Bitmap bitmap = memoryCache.get(encode_result_url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The stub hides a recycled view's previous image until the job finishes.
            if (mGlobalOptions.display_stub != -1) {
                imageView.setImageResource(mGlobalOptions.display_stub);
            }

            queueLoadImageJob(encode_result_url, imageView, mGlobalOptions);
        }
    }

    /**
     * Does nothing until initConfig has run. Null options fall back to the global ones; if both
     * are null nothing happens. A stub of -1 in the local options falls back to the global stub.
     */
    public void displayImage(String url, ImageView imageView, ImageLoaderOptions options) {
        ImageLoaderOptions localOptions = options;

        if (null == options) {
            localOptions = mGlobalOptions;
        }

        // executorService is non-null only after initConfig or restart, so this also blocks use
        // before setup.
        if (null != localOptions && executorService != null) {

            if (null == url) {
                // A pending job for the view's old URL must not replace the stub.
                imageViews.remove(imageView);
                if (localOptions.display_stub != -1) {
                    imageView.setImageResource(localOptions.display_stub);
                } else if (mGlobalOptions != null) {
                    if (mGlobalOptions.display_stub != -1) {
                        imageView.setImageResource(mGlobalOptions.display_stub);
                    }
                }
                return;
            }

            String encode_result_url = Utils.getEncodeURL(url);
            imageViews.put(imageView, encode_result_url);

            Bitmap bitmap = memoryCache.get(encode_result_url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                if (localOptions.display_stub != -1) {
                    imageView.setImageResource(localOptions.display_stub);
                } else if (mGlobalOptions != null) {
                    if (mGlobalOptions.display_stub != -1) {
                        imageView.setImageResource(mGlobalOptions.display_stub);
                    }
                }
                queueLoadImageJob(encode_result_url, imageView, localOptions);
            }

        }
    }

    /**
     * Each call submits a new job, even if one for the same view or URL is already queued; stale
     * ones are dropped by imageViewReused.
     */
    private void queueLoadImageJob(String encode_result_url, ImageView imageView,
                                   ImageLoaderOptions options) {
        ImageLoadJob job = new ImageLoadJob(encode_result_url, imageView, options);
        executorService.submit(new ImageLoadWorker(job));
    }

    /**
     * Streams the response into a temporary file, moves it to cacheFile, then decodes from that
     * file. Returns null on any failure; an OutOfMemoryError also empties the memory cache.
     */
    private Bitmap getBitmap(String sURL, File cacheFile, ImageLoaderOptions pOptions) {

        HttpURLConnection conn = null;
        InputStream is = null;
        Bitmap b = null;
        // Downloaded beside cacheFile and moved over it only when whole, so a broken download or
        // another job fetching the same URL never leaves a partial cache file.
        File temp = new File(cacheFile.getPath() + "." + Thread.currentThread().getId());

        try {
            URL url = new URL(sURL);
            URLConnection plain = url.openConnection();
            // A local file (file://) is read as it is; only HTTP gets the request setup.
            if (plain instanceof HttpURLConnection) {
                conn = (HttpURLConnection) plain;

                /* force user agent to be Chrome */
                conn.setRequestProperty("User-Agent",
                        Const.USER_AGENT);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // The hook runs after the defaults are set, so it can override the user agent,
                // timeouts or method.
                if (pOptions != null) {
                    if (pOptions.onPostCfgHttpConn != null)
                        pOptions.onPostCfgHttpConn.postCfgHttpConn(conn);
                }
            }

            plain.connect();
            is = plain.getInputStream();
            FileOutputStream bos = null;
            try {
                bos = new FileOutputStream(temp);
                Utils.CopyStream(is, bos);
            } finally {
                if (bos != null) {
                    // Syncing before close makes the bytes reach storage before the rename exposes
                    // the file.
                    if (bos.getFD() != null) {
                        bos.getFD().sync();
                    }
                    bos.flush();
                    bos.close();
                }
            }
            is.close();
            is = null;
            // If the rename fails, no bitmap is returned and the finally block removes the temp
            // file.
            if (temp.renameTo(cacheFile))
                b = decodeFile(cacheFile, pOptions);
        } catch (Throwable e) {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e1) {
                }
            }
            e.printStackTrace();
            // Running out of memory frees the cached bitmaps so later decodes can succeed.
            if (e instanceof OutOfMemoryError) {
                if (memoryCache != null)
                    memoryCache.clear();
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes
            // leftovers.
            temp.delete();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return b;
    }

    /**
     * Returns null if the file is missing, unreadable or undecodable. The output is scaleWidth by
     * scaleHeight, or smaller in each dimension where the decoded image is smaller.
     */
    private Bitmap decodeFile(File f, ImageLoaderOptions outOption) {

        Bitmap newBitmap = null;

        if (!f.exists())
            return null;

        FileInputStream stream = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream, null, o);
            stream.close();
            stream = null;
            float width = outOption.scaleWidth;
            float height = outOption.scaleHeight;

            // Example: a 400x300 file with a 48x48 target halves to 200x150 (scale 2), then to
            // 100x75 (scale 4); 75/2 is below 48, so decoding uses scale 4 and gives about 100x75.
            if (o.outWidth > width || o.outHeight > height) {
                int width_tmp = o.outWidth, height_tmp = o.outHeight;

                while (true) {
                    if (width_tmp / 2 < width)
                        break;
                    if (height_tmp / 2 < height)
                        break;
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }
            }

            BitmapFactory.Options o2 = Utils.getDefaultOptions();
            o2.inSampleSize = scale;
            stream = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);

            if (bitmap != null) {
                // The target is capped by the decoded size, so createBitmap never reads outside
                // the source.
                if (width > bitmap.getWidth()) {
                    width = bitmap.getWidth();
                }
                if (height > bitmap.getHeight()) {
                    height = bitmap.getHeight();
                }

                switch (outOption.scaleType) {
                    // Crop keeps the top-left region; any other type stretches the whole image to
                    // the target, ignoring aspect ratio.
                    case ImageLoaderOptions.SCALE_TYPE_CROP:
                        newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                (int) width, (int) height);
                        break;
                    default:
                        newBitmap = Bitmap.createScaledBitmap(bitmap,
                                (int) width, (int) height, true);
                        break;
                }

                // Both calls may return the source itself when nothing changes, so the source is
                // recycled only when a new bitmap was made.
                if (newBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = null;
                    System.gc();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newBitmap;
    }

    /**
     * True when the view has been rebound to another URL or cleared since the job was made, so the
     * job's result must not be shown.
     */
    boolean imageViewReused(ImageLoadJob photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        if (tag == null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }

    /**
     * Requires initConfig to have run, because the caches are null before that.
     */
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

    // recreate the worker thread pool
    public void restart() {
        // shutdownNow interrupts running workers and drops queued jobs; views waiting on those
        // jobs keep their stub until displayImage is called again.
        if (executorService != null) {
            if (!executorService.isShutdown()) {
                executorService.shutdownNow();
            }
        }
        executorService = Executors.newFixedThreadPool(FIX_THREAD);
    }

    public void setImageLoaderListener(ImageLoaderListener l) {
        mImageLoaderListener = l;
    }

    /**
     * Memory-cache keys are the encoded URLs from displayImage, so the argument must be in that
     * form to match. Returns true only if a bitmap was in memory; the disk entry is cleared either
     * way.
     */
    public boolean clearCache(String pOriginal_path) {
        Bitmap recycle_bitmap;
        boolean ret = false;
        if (pOriginal_path == null)
            return false;

        recycle_bitmap = memoryCache.remove(pOriginal_path);
        if (recycle_bitmap != null) {
            recycle_bitmap.recycle();
            recycle_bitmap = null;
            System.gc();
            ret = true;
        }

        fileCache.clearFileCache(pOriginal_path);

        return ret;
    }

    // Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageLoadJob photoToLoad;

        public BitmapDisplayer(Bitmap b, ImageLoadJob p) {
            bitmap = b;
            photoToLoad = p;
        }

        public void run() {
            // Checked again because the view may have been rebound between posting and running on
            // the handler's thread.
            if (imageViewReused(photoToLoad))
                return;
            if (bitmap == null)
                return;
            // With a listener set, the loader does not set the bitmap on the view itself.
            if (mImageLoaderListener != null) {
                mImageLoaderListener.onLoadingComplete(photoToLoad.url,
                        photoToLoad.imageView, bitmap);
            } else {
                photoToLoad.imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * One request: the encoded URL, the target view, and the options used for the disk cache path
     * and for decoding.
     */
    private class ImageLoadJob {
        public String url = null;
        public ImageView imageView = null;
        public ImageLoaderOptions options = null;

        public ImageLoadJob(String u, ImageView i, ImageLoaderOptions options) {
            url = u;
            imageView = i;
            this.options = options;
        }
    }

    private class ImageLoadWorker implements Runnable {
        ImageLoadJob job;

        ImageLoadWorker(ImageLoadJob j) {
            job = j;
        }

        public void run() {
            try {
                if (imageViewReused(job))
                    return;
                Bitmap bmp = null;

                // A disk hit that fails to decode is treated as a miss and downloaded again over
                // the same file.
                File f = fileCache.getDiskCache(job.url, job.options);

                if (f.exists())
                    bmp = decodeFile(f, job.options);

                if (bmp == null) {
                    bmp = getBitmap(job.url, f, job.options);
                }

                if (bmp != null) {
                    // Cached even when the view has moved on, so a later request for this URL is
                    // served from memory.
                    memoryCache.put(job.url, bmp);
                    if (imageViewReused(job))
                        return;
                    BitmapDisplayer bd = new BitmapDisplayer(bmp, job);
                    handler.post(bd);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

}
