/*
 * Loads images from URLs into ImageViews without blocking the calling thread, through one
 * process-wide instance. displayImage records which URL each view now wants, shows a memory-cached
 * bitmap or a stub, and on a miss queues a worker on the thread pool. The worker tries the memory
 * cache, then the disk cache file, then an HTTP download, and posts a displayer to the static
 * handler. The worker and the displayer both call imageViewReused and drop the result if the view
 * has since been bound to a different URL. initConfig must succeed before displayImage, because it
 * creates the caches and the pool.
 */
package tw.mivetra.lazyimageloader.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Bound to the looper of the thread that first loads this class, so that thread must have a
     * looper and should be the UI thread, where the displayers run.
     */
    private static final Handler  handler           = new Handler();

    /**
     * Volatile so the unlocked first check in getInstance never sees a half-built instance.
     */
    private static volatile ImageLoader loader = null;
    /**
     * Once set it is never cleared, so initConfig takes effect at most once per process.
     */
    private static volatile boolean      bInit       = false;

    /**
     * Weak keys let a view that is no longer referenced drop out on its own; the map is
     * synchronized because the UI thread writes it while workers read it.
     */
    private Map<ImageView, String>       mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>() );

    private ImageLoaderListener          mImageLoaderListener = null;

    private ImageLoaderOptions           mGlobalOptions = null;

    private MemoryCache                  mMemoryCache   = null;

    private DiskCache                    mFileCache     = null;

    private ExecutorService              mExecutorService = null;

    /**
     * Pool size used both by initConfig and by restart.
     */
    private static final int             FIX_THREAD     = 5;

    private Context                      mCtxt          = null;

    private ImageLoader(Context context)
    {
        // Holds the application context, so the singleton keeps no activity alive.
        mCtxt = context;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static ImageLoader getInstance(Context context)
    {
        if(loader == null) {
            synchronized (ImageLoader.class) {
                if(loader == null) {
                    loader = new ImageLoader(context.getApplicationContext());
                }
            }
        }

        return loader;
    }

    /**
     * Null options leave the loader uninitialized, so a later call with real options can still set
     * it up.
     */
    public void initConfig(ImageLoaderOptions options)
    {
        if(!bInit)
        {
            if(options != null)
            {
                bInit        = true;
                mGlobalOptions = options;
                mExecutorService = Executors.newFixedThreadPool(FIX_THREAD);
                mMemoryCache   = new MemoryCache();
                mFileCache     = new DiskCache(mCtxt);
            }
        }
    }

    /**
     * Null until initConfig has succeeded.
     */
    public ImageLoaderOptions getDefaultOptions()
    {
        return mGlobalOptions;
    }

    public void displayImage(final String url, final ImageView imageView)
    {
        displayImage(url, imageView, mGlobalOptions);
    }

    /**
     * Nothing is shown until initConfig has run. Null options fall back to the global options. A
     * null URL only sets the stub. A stub of -1 means unset and falls back to the global stub.
     */
    public void displayImage(final String url, final ImageView imageView, ImageLoaderOptions options)
    {
        if(options == null)
        {
            options = mGlobalOptions;
        }

        if(options != null && mGlobalOptions != null)
        {
            // Recorded first so that the worker and the displayer can tell when this view has
            // since been bound to a different URL, or to none.
            if(url == null)
            {
                mImageViews.remove(imageView);
                if(options.display_stub != -1)
                {
                    imageView.setImageResource(options.display_stub);
                }
                else if(mGlobalOptions.display_stub != -1)
                {
                    imageView.setImageResource(mGlobalOptions.display_stub);
                }
            }
            else
            {
                mImageViews.put(imageView, url);
                // A memory hit is shown at once with no job queued, so the listener is not called
                // for it.
                Bitmap bitmap = mMemoryCache.get(url);
                if(bitmap != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
                else
                {
                    if(options.display_stub != -1)
                    {
                        imageView.setImageResource(options.display_stub);
                    }
                    else if(mGlobalOptions.display_stub != -1)
                    {
                        imageView.setImageResource(mGlobalOptions.display_stub);
                    }

                    // Each miss queues its own job, so two requests for the same URL may both
                    // download it.
                    queueLoadImageJob(url, imageView, options);
                }
            }
        }
    }

    private void queueLoadImageJob(final String url, final ImageView imageView, final ImageLoaderOptions options)
    {
        ImageLoadJob p = new ImageLoadJob(url, imageView, options);

        // Jobs run in submission order on up to FIX_THREAD threads; each worker catches its own
        // errors.
        mExecutorService.submit(new ImageLoadWorker(p));
    }

    /**
     * Downloads into a temporary file, moves it to cachefile, then decodes it. Returns null on any
     * failure. An OutOfMemoryError empties the memory cache.
     */
    private Bitmap getBitmap(String sURL, File cachefile, ImageLoaderOptions options)
    {
        Bitmap  realBmp    = null;
        // Downloaded beside cachefile and moved over it only when whole, so a broken download or
        // another job fetching the same URL never leaves a partial cache file.
        File    temp       = new File(cachefile.getPath() + "." + Thread.currentThread().getId());
        HttpURLConnection conn = null;
        InputStream       is   = null;

        try {
            URL url = new URL(sURL);
            conn = (HttpURLConnection) url.openConnection();
            // The defaults set here and the timeouts below are applied before onPostCfgHttpConn,
            // so that callback can override any of them.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) "
                    +"AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.91 Safari/537.11");
            // Connect and read each time out after 15000 ms, so a stalled server holds a pool
            // thread for at most about 15 s per phase.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            if(options != null && options.onPostCfgHttpConn != null)
            {
                options.onPostCfgHttpConn.postHttpConnCfg(conn);
            }

            // Runs after the callback, which therefore can still change request properties.
            conn.connect();
            is = conn.getInputStream();

            FileOutputStream os = null;
            try {
                os = new FileOutputStream(temp);
                Utils.CopyStream(is, os);
            }
            finally {
                if(os != null) {
                    // Flushes the bytes to storage before the rename, so the cache file is
                    // complete on disk when it appears.
                    if(os.getFD() != null) {
                        os.getFD().sync();
                    }
                    Utils.closeSilence(os);
                }
            }

            // If the rename fails, null is returned and the temporary file is removed in the
            // finally block.
            if(temp.renameTo(cachefile)) {
                realBmp = decodeFile(cachefile, options);
            }
        }
        catch(Throwable ex)
        {
            // Errors, including OutOfMemoryError, are caught here, so a failed download only
            // yields null.
            ex.printStackTrace();
            if(ex instanceof OutOfMemoryError)
            {
                if(mMemoryCache != null) {
                    mMemoryCache.clear();
                }
            }
        }
        finally {
            // After a successful rename the temporary path no longer exists, so this delete only
            // matters on failure.
            temp.delete();
            Utils.closeSilence(is);
            if(conn != null) {
                conn.disconnect();
            }
        }

        return realBmp;
    }

    /**
     * Returns null if the file is missing or undecodable; target sizes of -1 fall back to the
     * global options, and 0 keeps the decoded size on that axis.
     */
    private Bitmap decodeFile(File file, ImageLoaderOptions options)
    {
        Bitmap bmp      = null;

        if(file.exists())
        {
            FileInputStream fin = null;

            try {
                float  scaleW   = options.scaleWidth;
                float  scaleH   = options.scaleHeight;

                if(scaleW == -1.0f)
                {
                    scaleW = mGlobalOptions.scaleWidth;
                }

                if(scaleH == -1.0f)
                {
                    scaleH = mGlobalOptions.scaleHeight;
                }

                BitmapFactory.Options opt = Utils.getDefaultOptions();
                // Reads only the image size, so the file can be opened a second time for the real
                // decode.
                opt.inJustDecodeBounds = true;

                fin = new FileInputStream(file);
                BitmapFactory.decodeStream(fin, null, opt);
                Utils.closeSilence(fin);

                // Zero bounds mean the file is not a decodable image; deleting it makes the next
                // request download it again.
                if(opt.outWidth == 0 || opt.outHeight == 0)
                {
                    file.delete();
                }
                else
                {
                    int realScale = 1;

                    // When either target is 0, no subsampling happens and the full image is
                    // decoded.
                    if((scaleW != 0) && (scaleH != 0))
                    {
                        if(opt.outWidth > scaleW || opt.outHeight > scaleH)
                        {
                            int width_tmp = opt.outWidth;
                            int height_tmp = opt.outHeight;

                            while (true)
                            {
                                // Halves while both halves stay at or above the target: for
                                // 1000x800 and 48x48 it goes 500x400, 250x200, 125x100 and 62x50,
                                // giving realScale 16, since 31 would fall below 48.
                                if(width_tmp / 2 < scaleW || height_tmp / 2 < scaleH) {
                                    break;
                                }
                                width_tmp /= 2;
                                height_tmp /= 2;
                                realScale *= 2;
                            }
                        }
                    }

                    opt = Utils.getDefaultOptions();
                    // Power-of-two sample size, so the decoder returns roughly the reduced size
                    // traced above before the exact resize below.
                    opt.inSampleSize = realScale;
                    fin = new FileInputStream(file);
                    Bitmap newBmp = BitmapFactory.decodeStream(fin, null, opt);

                    if(newBmp != null)
                    {
                        // Uses the job's scaleType, which is not replaced by the global value; -1
                        // or any unknown value takes the default branch.
                        switch (options.scaleType) {
                            case ImageLoaderOptions.SCALE_TYPE_CROP:
                                // Crop keeps the top-left region, clamped to the decoded size, so
                                // a 62x50 bitmap with a 48x48 target keeps its top-left 48x48
                                // pixels.
                                if(scaleW == 0f) {
                                    scaleW = newBmp.getWidth();
                                }
                                else if(scaleW > newBmp.getWidth()) {
                                    scaleW = newBmp.getWidth();
                                }

                                if(scaleH == 0f) {
                                    scaleH = newBmp.getHeight();
                                }
                                else if(scaleH > newBmp.getHeight()) {
                                    scaleH = newBmp.getHeight();
                                }

                                bmp = Bitmap.createBitmap(newBmp, 0, 0, (int)scaleW, (int)scaleH);

                                break;
                            case ImageLoaderOptions.SCALE_TYPE_DEFAULT:
                            default:
                                if(scaleW == 0f) {
                                    scaleW = newBmp.getWidth();
                                }

                                if(scaleH == 0f) {
                                    scaleH = newBmp.getHeight();
                                }

                                // Stretches to exactly the target size without keeping the aspect
                                // ratio, so 62x50 becomes 48x48.
                                bmp = Bitmap.createScaledBitmap(newBmp, (int)scaleW, (int)scaleH, true);

                                break;
                        }

                        // The create calls may return the source bitmap itself when nothing
                        // changes, so it is recycled only when a new bitmap was made.
                        if(bmp != newBmp) {
                            newBmp.recycle();
                            System.gc();
                        }
                    }

                    Utils.closeSilence(fin);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                Utils.closeSilence(fin);
            }
        }

        return bmp;
    }


    /**
     * True when the view now maps to another URL or to none, whether because displayImage was
     * called with null or because the view was collected.
     */
    boolean imageViewReused(ImageLoadJob job)
    {
        String tag = mImageViews.get(job.imageView);
        return (tag == null || !tag.equals(job.url));
    }

    /**
     * shutdownNow interrupts running jobs and drops queued ones, so views whose jobs are dropped
     * keep their stub until displayImage is called for them again.
     */
    public void restart()
    {
        if(mExecutorService != null && !mExecutorService.isShutdown())
        {
            mExecutorService.shutdownNow();
        }
        mExecutorService = Executors.newFixedThreadPool(FIX_THREAD);
    }

    public void setImageLoaderListener(ImageLoaderListener l) {
        mImageLoaderListener = l;
    }

    // Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable
    {
        Bitmap         bitmap;
        ImageLoadJob   imageToLoad;

        public BitmapDisplayer(Bitmap b, ImageLoadJob p){
            bitmap = b;
            imageToLoad = p;
        }

        @Override
        public void run() {
            // Checked again here because the view may be rebound between the post and this run.
            if(imageViewReused(imageToLoad))
            {
                return;
            }
            if(bitmap != null) {
                imageToLoad.imageView.setImageBitmap(bitmap);
                if(mImageLoaderListener != null) {
                    // The listener is called only here, on the handler's thread, and only for
                    // bitmaps delivered by a worker.
                    mImageLoaderListener.onLoadingComplete(imageToLoad.url, imageToLoad.imageView, bitmap);
                }
            }
        }
    }

    private class ImageLoadWorker implements Runnable
    {
        ImageLoadJob job    = null;

        ImageLoadWorker(ImageLoadJob p) {
            job = p;
        }

        @Override
        public void run() {

            try {
                // Skips all work if the view was rebound before this job started.
                if(!imageViewReused(job)) {
                    // Checked again because an earlier job for the same URL may have filled the
                    // cache since it was queued.
                    Bitmap bmp = mMemoryCache.get(job.url);
                    if (bmp != null) {
                        BitmapDisplayer bd = new BitmapDisplayer(bmp, job);
                        handler.post(bd);
                    }
                    else {
                        File f = mFileCache.getDiskCache(job.url, job.options);

                        if (f.exists()) {
                            // A cached file that fails to decode gives null, and the download
                            // below then overwrites it.
                            bmp = decodeFile(f, job.options);
                        }

                        if (bmp == null) {
                            bmp = getBitmap(job.url, f, job.options);
                        }
                        if (bmp != null) {
                            // Cached even if the view has been rebound, so a later request for
                            // this URL is a memory hit.
                            mMemoryCache.put(job.url, bmp);
                            if (!imageViewReused(job)) {
                                BitmapDisplayer bd = new BitmapDisplayer(bmp, job);
                                handler.post(bd);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Pairs the requested URL with its view and options; imageViewReused compares url against the
     * view's current entry.
     */
    private class ImageLoadJob
    {
        String             url          = null;
        ImageView          imageView    = null;
        ImageLoaderOptions options      = null;

        public ImageLoadJob(String url, ImageView imageView, ImageLoaderOptions opt){
            this.url = url;
            this.imageView = imageView;
            this.options   = opt;
        }
    }
}
