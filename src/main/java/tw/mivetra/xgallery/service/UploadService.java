/*
 * Uploads lists of local files to a Gallery3 REST address as multipart POST requests while one
 * ongoing notification shows progress. Each start intent is handed to a handler thread. That
 * thread either queues an UploadWorker on a one-thread executor or, for a stop intent, stops the
 * service once no jobs are left. Workers share a static job count and the lazily built
 * notification. The worker that brings the count to zero sends a stop intent back through
 * startService. onDestroy then replaces the progress notice with a completion or failure notice
 * chosen by mFailed.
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
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import tw.mivetra.weaklib.net.NetHelper;
import tw.mivetra.xgallery.Const;
import tw.mivetra.xgallery.Gallery3Utils;
import tw.mivetra.xgallery.R;
import tw.mivetra.xgallery.db.Gallery3User;

public class UploadService extends Service {
	private static final String TAG = "UploadService";
	/**
	 * The progress and completion notices share this id, so the completion notice replaces the
	 * progress one in place.
	 */
	private static final int NOTI_ID = 1392;
	
	private final ExecutorService mExecutorService;
	/**
	 * With a single thread, jobs run one after another, so only one worker at a time touches
	 * mNoti.
	 */
	private static final int MAX_POOL_SIZE = 1;
	
	private volatile ServiceHandler mServiceHandler;
	private volatile Looper mServiceLooper;
	
	/**
	 * Counts jobs that have been submitted but not yet finished; every read and write holds the
	 * UploadService.class lock.
	 */
	private static int mJobs = 0;
	private Notification mNoti;
	/** Set when a file could not be uploaded, so the closing notice says so. */
	private volatile boolean mFailed = false;

	public UploadService() {
		mExecutorService  = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		mNoti = null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		
		NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notices left by an earlier run, including its completion notice, before this run
		// starts counting from zero.
		mgr.cancelAll();
		mJobs = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "Service Stop");
		
		if (mExecutorService != null) {
			mExecutorService.shutdown();
			// shutdown refuses new jobs and shutdownNow then interrupts the running worker, so an
			// upload in progress can be cut short.
			mExecutorService.shutdownNow();
		}
		mServiceLooper.quit();
		
		// The completion notice is posted on every destroy, even if no file was sent.
		notiComplete();
		
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Message msg = mServiceHandler.obtainMessage();
		// The startId travels with the message so that stopSelf(startId) is ignored if a newer
		// start request has arrived since.
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // A killed service is not restarted, so queued intents are lost.
        return START_NOT_STICKY;
    }
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			onHandleMessages(msg);
		}
	}
	
	private void onHandleMessages(Message msg) {
		Intent intent = (Intent)msg.obj;
		
		boolean stopservice = intent.getBooleanExtra(Const.EXTRA_STOP_SERVICE, false);
		if (stopservice) {
			synchronized (UploadService.class) {
				// The count is checked again because another job may have been queued after the
				// worker sent this stop intent; in that case the stop is dropped.
				if (mJobs <= 0) {
					stopSelf(msg.arg1);
				}
			}
		}
		else {
			ContentValues cv = intent.getParcelableExtra(Const.GALLERY3_ACCOUNT);
			String id = intent.getStringExtra(Const.GALLERY3_ID);
			ArrayList<String> list = intent.getStringArrayListExtra(Const.GALLERY3_FILE);
			synchronized (UploadService.class) {
				// Incremented on the handler thread before the job is submitted, so a pending stop
				// intent handled later already sees this job.
				mJobs++;
			}
			UploadWorker worker = new UploadWorker(cv,id,list);
			mExecutorService.submit(worker);
		}
	}
	
	
	
    class UploadWorker implements Runnable {
    	ContentValues cv;
    	ArrayList<String> list;
    	String id;
    	
    	UploadWorker(ContentValues cv, String id, ArrayList<String> list) {
    		this.cv = cv;
    		this.id = id;
    		this.list = list;
    	}
    	
		@Override
		public void run() {
			 
			NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Built once on first use and reused by later jobs, which overwrite its views.
			if (mNoti == null) {
				mNoti = buildNoti();
			}
			
			Gallery3User g3u = new Gallery3User(cv);
			
			// The bar stays indeterminate until file bytes begin to flow.
			mNoti.contentView.setProgressBar(R.id.progress, 0, 0, true);
			mNoti.contentView.setTextViewText(R.id.content, "");
			mNoti.contentView.setTextViewText(R.id.title, getString(R.string.msg_uploading));
			
			mgr.notify(NOTI_ID, mNoti);
			
			int count = list.size();
			int cnt = 1;
			
			String rURL = NetHelper.getEncodeURL(Gallery3Utils.getRestURL(g3u.url, id));
	        URL rurl = null;
			try {
				rurl = new URL(rURL);
				
				for (String sfile: list) {
					File file = new File(sfile);
					
					mNoti.contentView.setProgressBar(R.id.progress, 0, 0, true);
					// For example, the second of five files named a.jpg shows "[ 2/5 ] a.jpg".
					String msg = "[ " + cnt + "/" + count + " ] " + file.getName();
					mNoti.contentView.setTextViewText(R.id.content,msg);
					mgr.notify(NOTI_ID, mNoti);
					
					// A missing file is skipped without setting mFailed, but cnt still advances.
					if (file.exists()) {
						DataOutputStream wr = null;
						InputStream in = null;
						
						BufferedInputStream bin = null;
						FileInputStream fin = null;
						HttpURLConnection conn = null;
						
						try {
							fin = new FileInputStream(file);
							
							JSONObject json = Gallery3Utils.getImageJSON(file.getName());
							conn = (HttpURLConnection)rurl.openConnection();
							
							conn.setRequestProperty ( "User-Agent", Const.USER_AGENT);
							conn.setConnectTimeout(15000);
							conn.setReadTimeout(15000);
							conn.setUseCaches(false);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("X-Gallery-Request-Key", g3u.apikey);
							conn.setRequestProperty("X-Gallery-Request-Method", "post");
							conn.setRequestProperty("Connection" , "Keep-Alive");
							conn.setRequestProperty("Cache-Control", "no-cache");
							conn.setRequestProperty("Content-Type" , "multipart/form-data;boundary=" + Const.POST_BOUNDARY);
					        conn.setDoOutput(true);
					        conn.setDoInput(true);

							wr = new DataOutputStream(conn.getOutputStream() );
							wr.writeBytes(Const.POST_UPLOAD);
							wr.writeBytes("Content-Disposition: form-data; name=\"entity\"\r\n");
							wr.writeBytes("Content-Type: text/plain; charset=utf-8\r\n\r\n");

							// The JSON and the file name are encoded to UTF-8 bytes because
							// writeBytes keeps only the low byte of each char.
							wr.write(json.toString().getBytes("UTF-8"));
							wr.writeBytes(Const.POST_CRLF + Const.POST_UPLOAD);
							wr.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"");
							wr.write(file.getName().getBytes("UTF-8"));
							wr.writeBytes("\"\r\n");
							wr.writeBytes("Content-Type: application/octet-stream\r\n");
							wr.writeBytes("\r\n");
							bin = new BufferedInputStream(fin);
							
							// The file is streamed in 8 KB chunks instead of being loaded whole.
							byte rdata[] = new byte[8192];
							
							int curprog = 0;
							int cnt2 = 0;
							long fsize = file.length();
							int upload_count;
							
							while ((upload_count = bin.read(rdata)) != -1) {
								wr.write(rdata, 0, upload_count);
								cnt2++;
								curprog  += upload_count;
								
								// refresh the progress notification every few chunks only
								if (cnt2 > 5) {
									// cnt2 passes 5 on the sixth chunk, so the bar updates about
									// every 48 KB; the byte size is cast to int to serve as the
									// bar maximum.
									mNoti.contentView.setProgressBar(R.id.progress, (int)fsize, curprog, false);
									cnt2 = 0;
									mgr.notify(NOTI_ID, mNoti);
								}
							}

							// The response is read only after the closing boundary is written;
							// getInputStream throws IOException on an error status, which lands in
							// the catch and sets mFailed.
							wr.writeBytes(Const.POST_UPLOAD_END);
							wr.flush();
							wr.close();
							wr = null;
							
							// The bar is forced to full because the final partial group of chunks
							// is never reported.
							mNoti.contentView.setProgressBar(R.id.progress, (int)fsize, (int)fsize, false);
							mgr.notify(NOTI_ID, mNoti);
							
							in = conn.getInputStream();
							
						}
						catch (IOException e) {
							// a failed file is skipped
							mFailed = true;
						}
						catch (JSONException e) {
							// a failed file is skipped
							mFailed = true;
						}
						finally {
							// Close errors are ignored. wr is non-null here only when writing
							// failed part way, since the success path nulls it.
							try {
								if (bin != null) {
									bin.close();
								}
								if (fin != null) {
									fin.close();
								}
								if (wr != null) {
									wr.flush();
									wr.close();
								}
								if (in != null) {
									in.close();
								}
							} catch (IOException e) {
							}
							
							// Each file gets its own connection, released here whatever the
							// outcome.
							if (conn != null) {
								conn.disconnect();
							}
						}
						
					}
					cnt ++;
				}
				
			} catch (MalformedURLException e) {
					// A malformed address stops the whole list, not just one file.
					e.printStackTrace();
					mFailed = true;
			}

			// The stop is sent as an intent rather than through stopSelf, so it passes through the
			// handler queue and the count is checked again there.
			synchronized (UploadService.class) {
				mJobs--;
				if (mJobs <= 0) {
					Intent i = new Intent(UploadService.this,UploadService.class);
					i.putExtra(Const.EXTRA_STOP_SERVICE, true);
					startService(i);
				}
			}
			
		}

    }
    
    private Notification buildNoti() {
		// The notice is ongoing, so the user cannot swipe it away while uploads run.
		PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setTicker(getString(R.string.msg_uploading))
		.setSmallIcon(android.R.drawable.stat_sys_upload)
		.setContentIntent(pendingintent)
		.setOngoing(true);
		
		Notification noti = b.build();
		noti.contentView = notiContent();
		
		return noti;
	}
	

	private RemoteViews notiContent() {
		// A fresh RemoteViews is returned each time, so the completion notice does not inherit the
		// progress notice's views.
		return new RemoteViews(getPackageName(), R.layout.service_progress);
	}
	
	private void notiComplete() {
		PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(NOTI_ID);
		
		// mFailed belongs to this service instance, so one failed file in any job marks the whole
		// run as failed.
		String title = getString(mFailed ? R.string.msg_uploadfailed : R.string.msg_uploadcompelte);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setTicker(title)
		.setSmallIcon(android.R.drawable.stat_sys_upload_done)
		.setContentIntent(pendingintent)
		.setAutoCancel(true);
		
		Notification noti = b.build();
		noti.contentView = notiContent();
		noti.contentView.setTextViewText(R.id.title, title);
		// The progress bar is hidden, and auto-cancel removes the notice when the user taps it.
		noti.contentView.setViewVisibility(R.id.progress, View.GONE);
		
		mgr.notify(NOTI_ID, noti);
	}
}
