/*
 * Downloads a list of files from a Gallery3 server into a local folder, and shows progress in one
 * shared status-bar notification. Each start request is queued on a private HandlerThread. That
 * thread either queues a download job on a two-thread pool or, for a stop request, stops the
 * service once no job is active. The static mJobs counter, guarded by the DownloadService.class
 * lock, links the two: workers decrement it and send the stop request themselves when it reaches
 * zero. onDestroy replaces the progress notice with a final one saying whether any file failed.
 */
package tw.mivetra.xgallery.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tw.mivetra.weaklib.net.NetHelper;
import tw.mivetra.xgallery.Const;
import tw.mivetra.xgallery.Gallery3Utils;
import tw.mivetra.xgallery.R;
import tw.mivetra.xgallery.db.Gallery3User;

public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * Written on the main thread in onCreate and read from there and the handler thread, hence
     * volatile.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    private static final int MAX_POOL_SIZE = 2;

    /**
     * At most two download jobs run at once. Further jobs wait in the pool's queue but already
     * count in mJobs.
     */
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(MAX_POOL_SIZE);
    /**
     * Built lazily by the first worker and then shared by all workers, so concurrent jobs update
     * the same notification.
     */
    private Notification mNoti = null;
    private static final int NOTI_ID = 1393;
    /** Set when a file could not be downloaded, so the closing notice says so. */
    private volatile boolean mFailed = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Start requests are handled one by one on this thread, so onStart returns at once while
        // the real work happens off the main thread.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        final NotificationManager mgr = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notices this app left behind earlier, including a previous completion notice
        // under NOTI_ID.
        mgr.cancelAll();

        // mJobs is static and outlives a destroyed instance, so a new instance starts counting
        // from zero.
        mJobs = 0;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "Service Stop");
        // shutdownNow interrupts running workers. A worker stopped this way never reaches its
        // mJobs decrement, which is why onCreate resets the counter.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        mServiceLooper.quit();
        // Runs after the looper has quit, so no further request is handled before the final notice
        // is posted.
        notiComplete();
        super.onDestroy();
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService.this.onHandleMessages(msg);
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The startId travels in arg1 so that a stop request can pass it to stopSelf.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Not sticky, so after being killed the system does not restart the service with a null
        // intent, which onHandleMessages would dereference.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onHandleMessages(Message msg) {
        final Intent intent = (Intent) msg.obj;

        // A stop request comes from a worker that saw mJobs reach zero. The count is checked again
        // here because another job may have been queued since.
        boolean stopservice = intent.getBooleanExtra(Const.EXTRA_STOP_SERVICE, false);
        if (stopservice) {
            synchronized (DownloadService.class) {
                // stopSelf(startId) only stops if this is the newest start request. A download
                // request queued after this stop request therefore keeps the service alive.
                if (mJobs <= 0) {
                    // There are no active download jobs. So we can stop the service
                    stopSelf(msg.arg1);
                }
            }
        } else {

            final ContentValues cv = intent.getParcelableExtra(Const.GALLERY3_ACCOUNT);
            final String path = intent.getStringExtra(Const.GALLERY3_SELECTED_DIR);
            final ArrayList<ContentValues> cvs = intent
                    .getParcelableArrayListExtra(Const.GALLERY3_FILE);

            // The job is counted before it is submitted, so a stop request handled while the job
            // waits in the pool queue does not stop the service.
            synchronized (DownloadService.class) {
                mJobs++;
            }

            DownloadWorker worker = new DownloadWorker(cv, path, cvs);
            mExecutorService.submit(worker);
        }
    }

    /**
     * Number of submitted jobs not yet finished, guarded by the DownloadService.class lock. It
     * never counts stop requests.
     */
    private static int mJobs = 0;

    /**
     * Downloads every file in cvs, in order, into path, using the account in cv. Each file entry
     * needs an "id" for the REST URL and a "name" for the local file.
     */
    class DownloadWorker implements Runnable {

        ContentValues cv;
        ArrayList<ContentValues> cvs;
        String path;

        DownloadWorker(ContentValues cv, String path, ArrayList<ContentValues> list) {
            this.cv = cv;
            this.path = path;
            this.cvs = list;
        }

        @Override
        public void run() {
            final NotificationManager mgr = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // Both pool threads may reach this at once. The lock makes sure that only one
            // notification object is created.
            synchronized (DownloadService.class) {
                if (mNoti == null) {
                    mNoti = buildNoti();
                }
            }

            Gallery3User user = new Gallery3User(cv);

            final File savepath = new File(path);
            if (!savepath.exists()) {
                savepath.mkdirs();
            }

            mNoti.contentView.setTextViewText(R.id.title, getString(R.string.msg_downloading));

            HttpURLConnection conn = null;
            InputStream in = null;

            for (ContentValues cv : cvs) {
                String id = cv.getAsString("id");
                String name = cv.getAsString("name");

                // The name may contain separators such as "sub/a.jpg", which is why isInsideDir is
                // checked before writing.
                final File saveFile = new File(savepath, name);

                mNoti.contentView.setTextViewText(R.id.content, name);
                mgr.notify(NOTI_ID, mNoti);

                String sURL = NetHelper.getEncodeURL(Gallery3Utils.getRestFullURL(user.url, id));
                try {
                    // A name such as "../x.jpg" resolves outside savepath and is skipped. The
                    // continue still runs the finally below, where in and conn are already null.
                    if (!isInsideDir(savepath, saveFile)) {
                        Log.e(TAG, "Skipping file outside download folder: " + name);
                        continue;
                    }
                    final URL url = new URL(sURL);
                    mNoti.contentView.setProgressBar(R.id.progress, 0, 0, true);
                    mgr.notify(NOTI_ID, mNoti);

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty(
                            "User-Agent",
                            Const.USER_AGENT);
                    // Timeouts of 15 seconds for connecting and for each read. A timeout surfaces
                    // as an IOException, which marks the run as failed and moves on to the next
                    // file.
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(15 * 1000);
                    conn.setRequestProperty("X-Gallery-Request-Key", user.apikey);
                    conn.setRequestProperty("X-Gallery-Request-Method", "get");
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();

                    in = conn.getInputStream();

                    FileOutputStream fos = null;
                    BufferedInputStream bin = null;
                    BufferedOutputStream bout = null;

                    // HttpURLConnection returns -1 when the server sends no length, and that value
                    // is then used as the progress maximum.
                    int len = conn.getContentLength();
                    int cnt = 0;
                    int dl = 0;

                    mNoti.contentView.setProgressBar(R.id.progress, len, cnt, false);
                    mgr.notify(NOTI_ID, mNoti);
                    try {
                        fos = new FileOutputStream(saveFile);
                        bin = new BufferedInputStream(in, 8192);
                        bout = new BufferedOutputStream(fos, 8192);
                        byte[] rdata = new byte[8192];
                        int count = 0;

                        // cnt counts reads, not bytes. The notification is refreshed on every
                        // sixth read, e.g. after reads 6, 12, 18, to limit notify calls.
                        while ((count = bin.read(rdata)) != -1) {
                            dl += count;
                            bout.write(rdata, 0, count);
                            cnt++;
                            if (cnt > 5) {
                                cnt = 0;
                                mNoti.contentView.setProgressBar(R.id.progress, len, dl, false);
                                mgr.notify(NOTI_ID, mNoti);
                            }

                        }

                        bout.flush();
                        // Shows the bar as full even when the last reads fell between refreshes.
                        mNoti.contentView.setProgressBar(R.id.progress, len, len, false);
                        mgr.notify(NOTI_ID, mNoti);
                    } catch (IOException e) {
                        // A partial file is not kept.
                        saveFile.delete();
                        throw e;
                    } finally {
                        if (bin != null) {
                            bin.close();
                        }

                        // Syncs the file descriptor before the streams close. On success bout was
                        // already flushed, so everything written reaches the disk.
                        if (fos != null && fos.getFD() != null) {
                            fos.getFD().sync();
                        }

                        if (bout != null) {
                            bout.close();
                        }

                        if (fos != null) {
                            fos.close();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Only a failed file sets this flag. Files skipped by isInsideDir do not, and
                    // it is never cleared, so one failure changes the final notice.
                    mFailed = true;
                } finally {
                    // Runs for every file, so each file gets its own connection and the next
                    // iteration starts with null references.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // do nothing
                        }
                        in = null;
                    }

                    if (conn != null) {
                        conn.disconnect();
                        conn = null;
                    }
                }
            } // for (ContentValues cv : cvs)

            // The last job to finish asks the service to stop. The request goes through the
            // handler, which checks the count again before stopping.
            synchronized (DownloadService.class) {
                mJobs--;
                if (mJobs <= 0) {
                    Intent intent = new Intent(DownloadService.this, DownloadService.class);
                    intent.putExtra(Const.EXTRA_STOP_SERVICE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when file lies anywhere below dir after resolving "..", "." and links. It walks
     * up from the file's canonical parent and compares each ancestor with dir's canonical form.
     * For example, dir/sub/a.jpg passes at the second step, while dir/../x.jpg reaches the root
     * without a match.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Appending "." and canonicalizing gives a form that compares equal to the parents walked
        // up from the file.
        File base = new File(dir, ".").getCanonicalFile();
        for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the ongoing progress notice. Its custom view holds the title, file name and progress
     * bar that the workers update.
     */
    private Notification buildNoti() {
        int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = getString(R.string.msg_downloading);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(),
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setTicker(tickerText)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        Notification noti = b.build();
        // The custom layout replaces the builder's default content. Workers write into this
        // RemoteViews and call notify again to show changes.
        noti.contentView = notiContent();

        return noti;
    }

    private RemoteViews notiContent() {

        return new RemoteViews(getPackageName(), R.layout.service_progress);
    }

    private void notiComplete() {

        int icon = android.R.drawable.stat_sys_download_done;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(),
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager mgr = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notice cannot be swiped away, so it is cancelled and a dismissable one is
        // posted under the same id.
        mgr.cancel(NOTI_ID);

        // The final title depends only on mFailed, so a run with several jobs reports failure if
        // any file in any job failed.
        final String title = getString(mFailed ? R.string.msg_downloadfailed : R.string.msg_downloadcompelte);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setTicker(title)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Notification noti = b.build();
        noti.contentView = notiContent();
        noti.contentView.setTextViewText(R.id.title, title);
        noti.contentView.setViewVisibility(R.id.progress, View.GONE);

        mgr.notify(NOTI_ID, noti);
    }

}
