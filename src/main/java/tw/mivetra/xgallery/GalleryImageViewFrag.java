/*
 * Shows one gallery item full screen. For an image, a background task fetches a resized copy over
 * HTTP using the account's API key and saves it to a per-host cache file. It then reads the file's
 * bounds to pick a sample size for the device resolution and decodes it. For a video, it shows a
 * placeholder, and a double tap hands the item's public file URI to another app. The fragment is
 * retained, and imageTask doubles as the "load running" flag: it is set when a task starts and
 * cleared in the task's callbacks, so a second load is not started while one runs. mBitmap holds
 * the shown bitmap and is recycled before replacement and on destroy.
 */
package tw.mivetra.xgallery;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import tw.mivetra.weaklib.ImageHelper;
import tw.mivetra.weaklib.Utils;
import tw.mivetra.xgallery.db.Gallery3User;

public class GalleryImageViewFrag extends Fragment {
	private View mProgress = null, mErrView = null;
	private ImageViewTouch mImageView = null;
	private Bitmap mBitmap = null;
	private ImageLoadTask imageTask = null;
	private Gallery3User mAccount = null;
	private Gallery3Item mItem = null;

	/**
	 * Taps that return false leave the event unconsumed. A confirmed single tap toggles the host
	 * activity, and a double tap is consumed only for video items.
	 */
	ImageViewTouch.OnImageViewTouchListener mOnImageViewTouchListener = new ImageViewTouch.OnImageViewTouchListener() {

		@Override
		public boolean onImageSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onImageScaling(boolean isScaling) {
		}

		@Override
		public boolean onImageSingleTapUpConfirm(MotionEvent e) {
			((GalleryImageViewActivity) getActivity()).toggle();
			return true;
		}

		@Override
		public boolean onImageDoubleTap(MotionEvent e) {
			if (Gallery3Utils.isVideo(mItem.getType())) {
				// play the video
				
				String sUri = mItem.getPublicFile();
				if (sUri == null) {
					Utils.toast(getActivity(), R.string.msg_can_not_play_video);
				} else {
					try {
						Uri u = Uri.parse(sUri);
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						intent.setData(u);
						// Plays only if at least one activity resolves the URI, otherwise it shows
						// the same toast. The catch covers a start that still finds no activity.
						List<ResolveInfo> lst = getActivity().getPackageManager().queryIntentActivities(intent, 0);
						boolean isIntentSafe = lst.size() > 0;
						if (isIntentSafe) {
							startActivity(intent);
						} else {
							Utils.toast(getActivity(), R.string.msg_can_not_play_video);
						}
					} catch (ActivityNotFoundException ex) {
						Utils.toast(getActivity(), R.string.msg_can_not_play_video);
					}
				}
				
				return true;
			}
			return false;
		}
		
	};

	/**
	 * Account and item travel as ContentValues in the arguments, and mItem is rebuilt from them in
	 * onActivityCreated, so refresh and the tap listener need that call to have run first.
	 */
	public static GalleryImageViewFrag newInstance(ContentValues cv, Gallery3Item item) {
		GalleryImageViewFrag f = new GalleryImageViewFrag();
		Bundle b = new Bundle();
		b.putParcelable(Const.GALLERY3_ACCOUNT, cv);
		b.putParcelable(Const.GALLERY3_IMAGE, item.toCv());
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.gallery_image, container, false);
		mImageView = (ImageViewTouch) v.findViewById(R.id.gallery_image);
		mProgress = v.findViewById(R.id.progress);
		mErrView = v.findViewById(R.id.error);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps imageTask and mBitmap across activity recreation. A load
		// still running is then not restarted, and only the progress view is shown again.
		setRetainInstance(true);
		Bundle b = getArguments();
		mAccount = new Gallery3User((ContentValues) b.getParcelable(Const.GALLERY3_ACCOUNT));
		mItem = new Gallery3Item((ContentValues) b.getParcelable(Const.GALLERY3_IMAGE));

		if (Gallery3Utils.isImage(mItem.getType())) {
			if (imageTask == null) {
				imageTask = new ImageLoadTask(getActivity(), false);
				Utils.executeAsyncTask(imageTask, new String[]{mAccount.url, mAccount.apikey, mItem.getId()});
			} else {
				// a load is still in progress
				mProgress.setVisibility(View.VISIBLE);
			}
		} else {
			mImageView.setImageResource(R.drawable.video);
			mProgress.setVisibility(View.GONE);
		}
		mImageView.setTapListener(mOnImageViewTouchListener);
	}

	@Override
	public void onDestroy() {
		recycleBitmaps(mBitmap);
		super.onDestroy();
	}

	/**
	 * The view is cleared before recycle so it never keeps drawing a recycled bitmap.
	 */
	private void recycleBitmaps(Bitmap bitmap) {
		if (bitmap != null) {
			if (mImageView != null) {
				mImageView.setImageBitmap(null);
			}
			bitmap.recycle();
			System.gc();
		}
	}
	
	/**
	 * Images only, and ignored while a load is running. Otherwise it hides the error view, shows
	 * progress and starts a load with force set.
	 */
	public void refresh() {
		if (Gallery3Utils.isImage(mItem.getType())) {
			if (imageTask == null) {
				mErrView.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
				imageTask = new ImageLoadTask(getActivity(), true);
				Utils.executeAsyncTask(imageTask, new String[]{mAccount.url, mAccount.apikey, mItem.getId()});
			}
		}
	}

	/**
	 * Expects params in the order server URL, API key, item id.
	 */
	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		private Context mCtxt = null;
		boolean force = false;

		public ImageLoadTask(Context ctxt, boolean force) {
			mCtxt = ctxt;
			this.force = force;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Marks a file written by this call, so the catch deletes only a fresh download and
			// not an older file.
			boolean bCache = false;
			InputStream is = null;
			HttpURLConnection conn = null;
			File fCache = null;

			String resizeURL = null;
			String host = params[0];
			String apikey = params[1];
			String id = params[2];

			try {

				int[] outSize = new int[2];
				Uri uri = Uri.parse(host);
				resizeURL = Gallery3Utils.getRestResizeURL(host, id);
				String imageid = Utils.generateUniqueID(resizeURL, false);

				// The cache file name is derived from the resize URL, under a directory chosen by
				// the server host.
				fCache = new File(Utils.getImageCachePath(mCtxt, uri.getHost()), imageid);
				Log.e("GalleryImageViewFrag", resizeURL);
				// An existing cache file is removed first, so the download below runs on every
				// load.
				if (fCache.exists()) {
					fCache.delete();
				}				
				if (!fCache.exists()) {
					URL url = new URL(resizeURL);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("User-Agent", Const.USER_AGENT);
					// Sends the API key and the "get" method as Gallery REST request headers.
					conn.setRequestProperty("X-Gallery-Request-Key", apikey);
					conn.setRequestProperty("X-Gallery-Request-Method", "get");
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					Utils.copyToFile(is, fCache);
					try {
						is.close();
					} catch (IOException ex) {
						// ignored
					}
					is = null;
					conn.disconnect();
					conn = null;
					bCache = true;
				}

				is = new FileInputStream(fCache);
				// Reads only the dimensions into outSize as width then height. The stream is
				// closed, and the real decode reopens the file by path.
				boolean bDecoded = ImageHelper.decodeImageBounds(is, outSize);
				try {
					is.close();
				} catch (IOException ex) {
					// ignored
				}
				is = null;

				if (!bDecoded) {
					throw new Exception("Can't find image width and height");
				}
				// Cancellation is checked between steps so a cancelled task stops before the
				// costly full decode.
				if (isCancelled()) {
					return null;
				}

				int[] reso = new int[2];
				Utils.deviceResolution(mCtxt, reso);
				int sampleSize = ImageHelper.computeSampleSize(outSize[0], outSize[1], reso[0], reso[1]);

				if (isCancelled()) {
					return null;
				}
				BitmapFactory.Options options = ImageHelper.getDefaultOptions();
				options.inSampleSize = sampleSize;

				if (isCancelled()) {
					return null;
				}
				return ImageHelper.decodeBitmap(fCache.getAbsolutePath(), options, reso);

			} catch (Exception e) {
				// Any failure falls through to return null, which onPostExecute shows as the error
				// view.
				e.printStackTrace();
				// drop a freshly downloaded file that could not be used
				if (bCache && fCache != null && fCache.exists()) {
					fCache.delete();
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex) {
						// ignored
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			recycleBitmaps(bitmap);
			mProgress.setVisibility(View.GONE);
			imageTask = null;
			System.gc();
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			// When detached it returns at once, leaving imageTask set and the result unrecycled.
			if (getActivity() == null) {
				return;
			}
			imageTask = null;
			if (isCancelled()) {
				recycleBitmaps(mBitmap);
				recycleBitmaps(bitmap);
			} else {
				// The old bitmap is recycled before the new one replaces it in mBitmap.
				recycleBitmaps(mBitmap);
				mBitmap = bitmap;
				if (mImageView.getVisibility() == View.GONE) {
					mImageView.setVisibility(View.VISIBLE);
				}
				// A null result shows the error view. The image view is still made visible and
				// fitted, and progress is hidden either way.
				if (mBitmap == null) {
					mErrView.setVisibility(View.VISIBLE);
				} else {
					mImageView.setImageBitmap2(null, mBitmap, 1);
				}
				mImageView.setFitToScreen(true);
				mProgress.setVisibility(View.GONE);
				System.gc();
			}
		}
	}
}
