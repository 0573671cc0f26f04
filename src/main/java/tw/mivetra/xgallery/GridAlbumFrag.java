/*
 * Shows the contents of one Gallery3 album as a grid of thumbnails and lets the user browse,
 * share, rename, download, upload, delete and create items through the gallery's REST interface.
 * onActivityCreated reads the account and album id from the arguments, builds the model and
 * adapter once, and starts RestGetTask, which clears and refills the adapter from the UI thread. A
 * long press starts an action mode in which taps toggle selection and the action items act on the
 * selected items. Each network task is paired with the shared ProgressDialog in mDialog, whose
 * cancel cancels that task. Because the instance is retained, the model, adapter and running tasks
 * survive activity re-creation, and onActivityCreated shows a dialog again for a task still
 * running.
 */
package tw.mivetra.xgallery;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.mivetra.weaklib.Utils;
import tw.mivetra.weaklib.net.Connection.Response;
import tw.mivetra.weaklib.net.HttpConnection;
import tw.mivetra.weaklib.net.NetHelper;
import tw.mivetra.xgallery.db.Gallery3User;
import tw.mivetra.xgallery.filemanager.FileManagerActivity;
import tw.mivetra.xgallery.lazylist.ImageLoader;
import tw.mivetra.xgallery.lazylist.ImageLoaderOptions;
import tw.mivetra.xgallery.service.DownloadService;
import tw.mivetra.xgallery.service.UploadService;

public class GridAlbumFrag extends Fragment implements ImageLoaderOptions.OnPostCfgHttpConn {
	private GridView mGridView = null;
	private GridAlbumAdapter mAdapter = null;
	private ArrayList<Gallery3Item> mModel = null;
	private ImageLoader mImageLoader = null;
	private ProgressDialog mDialog = null;

	private ActionMode mActionMode = null;
	/**
	 * Count of items whose selected flag is set; gridItemSelectToggle keeps it in step with the
	 * flags and onDestroyActionMode resets it to zero.
	 */
	private int mSelectedItems = 0;
	/**
	 * Edit action of the current action mode; gridItemSelectToggle hides it when more than one
	 * item is selected.
	 */
	MenuItem mEditMenuItem = null;

	/**
	 * Request codes that tell the confirm dialog and the two FileManagerActivity results apart.
	 */
	private static final int CONFIRM_REQUEST_DELETE = 912;
	private static final int ACTIVITY_REQUEST_DOWNLOAD = 932;
	private static final int ACTIVITY_REQUEST_UPLOAD = 942;

	Gallery3User mAccount = null;
	String mId = null;

	/**
	 * Handles of the running REST tasks, kept so the cancel listeners and onActivityCreated can
	 * reach them after the activity is re-created.
	 */
	RestDelTask mDelTask = null;
	RestPostTask mRestPostTask = null;
	RestGetTask mRestGetTask = null;
	RestPutTask mRestPutTask = null;

	String mApiKey = null;

	/**
	 * Packs the account values and the album id into the arguments, where onActivityCreated reads
	 * them back on every creation.
	 */
	public static GridAlbumFrag newInstance(ContentValues account, String rest) {
		GridAlbumFrag frag = new GridAlbumFrag();
		Bundle b = new Bundle();
		b.putParcelable(Const.GALLERY3_ACCOUNT, account);
		b.putString(Const.GALLERY3_ID, rest);
		frag.setArguments(b);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_album, container, false);
		mGridView = (GridView) v.findViewById(R.id.gridview);

		return v;
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The retained instance keeps mModel, mAdapter and the task fields, so onActivityCreated
		// can tell a first start (mModel null) from a re-creation.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		Activity a = getActivity();
		final int res[] = new int[2];
		Utils.deviceResolution(a, res);
		float cv_width = getResources().getDimensionPixelSize(R.dimen.cover_width);
		// Rounds width / cover width up to a whole column count. With a 1080 px wide screen and
		// 250 px covers, 1080 / 250 = 4.32 gives 4, the remainder of 80 is above zero, so 5
		// columns.
		final int col = (int) (res[0] / cv_width) + (res[0] % cv_width > 0 ? 1 : 0);

		mGridView.setNumColumns(col);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		mGridView.setOnItemLongClickListener(new ActionModeHelper());

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle b = this.getArguments();
		// The account is rebuilt from the arguments on each call, while the model below is built
		// only once per retained instance.
		ContentValues cv = b.getParcelable(Const.GALLERY3_ACCOUNT);
		mAccount = new Gallery3User(cv);
		mId = b.getString(Const.GALLERY3_ID);

		if (mModel == null) {

			String host = mAccount.url;
			// Basic auth credentials are stored per host in the preferences and handed to the
			// application only when it is a BasicAuthApplication.
			String auser = PrefsHelper.getInstance(getActivity()).basic_auth_user(host);
			String apass = PrefsHelper.getInstance(getActivity()).basic_auth_pass(host);

			// save basic auth to application
			Application ap = getActivity().getApplication();
			if (ap instanceof BasicAuthApplication) {
				((BasicAuthApplication) ap).setBasicAuth(auser, apass);
			}

			mImageLoader = ImageLoader.getInstance(getActivity());
			ImageLoaderOptions ops = mImageLoader.getDefaultOptions();
			// Makes the image loader call postCfgHttpConn on each thumbnail connection, so those
			// requests carry the gallery headers too.
			ops.onPostCfgHttpConn = this;

			mModel = new ArrayList<Gallery3Item>();
			mAdapter = new GridAlbumAdapter(mImageLoader, mModel);

			mRestGetTask = new RestGetTask();
			showProgressDialog(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mRestGetTask != null) {
						mRestGetTask.cancel(false);
						mDialog = null;
					}

				}
			});

			// Starts the listing of album mId; the task publishes a null item first to clear the
			// adapter, then one item per child entity.
			Utils.executeAsyncTask(mRestGetTask, mAccount.url, mId);

		}

		// Set again on each creation, since the retained adapter must be attached to the newly
		// inflated GridView.
		mGridView.setAdapter(mAdapter);

		// mDialog is null after a re-creation because onDestroyView dismissed it and the dismiss
		// listener cleared the field; a new dialog is shown for whichever task is still running so
		// it can still be cancelled.
		if (mDelTask != null && mDelTask.getStatus() == AsyncTask.Status.RUNNING && mDialog == null) {

			showProgressDialog(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					if (mDelTask != null) {
						mDelTask.cancel(false);
					}

					mDelTask = null;
					mDialog = null;
				}
			});
		}

		if (mRestPostTask != null && mRestPostTask.getStatus() == AsyncTask.Status.RUNNING && mDialog == null) {

			showProgressDialog(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					if (mRestPostTask != null) {
						mRestPostTask.cancel(false);
					}

					mRestPostTask = null;
					mDialog = null;
				}
			});
		}

		if (mRestGetTask != null && mRestGetTask.getStatus() == AsyncTask.Status.RUNNING && mDialog == null) {

			showProgressDialog(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mRestGetTask != null) {
						mRestGetTask.cancel(false);
					}

					mRestGetTask = null;
					mDialog = null;
				}
			});
		}

		if (mRestPutTask != null && mRestPutTask.getStatus() == AsyncTask.Status.RUNNING && mDialog == null) {

			showProgressDialog(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mRestPutTask != null) {
						mRestPutTask.cancel(false);
					}

					mRestPutTask = null;
					mDialog = null;
				}
			});
		}

	}

	@Override
	public void onDestroyView() {

		// Dismissing here drops the window tied to the old activity; a task still running gets a
		// new dialog in onActivityCreated.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mImageLoader == null) {
			mImageLoader = ImageLoader.getInstance(getActivity());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final int res[] = new int[2];
		Utils.deviceResolution(getActivity(), res);
		float cv_width = getResources().getDimensionPixelSize(R.dimen.cover_width);
		// Same round-up column count as in onViewCreated, recomputed from the new screen width.
		int col = (int) (res[0] / cv_width) + (res[0] % cv_width > 0 ? 1 : 0);

		mGridView.setAdapter(mAdapter);
		mGridView.setNumColumns(col);
		mGridView.requestLayout();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.grid_album, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_refresh:
					
			// A new task object each time, as an AsyncTask can be executed only once.
			mRestGetTask = new RestGetTask();
			showProgressDialog(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mRestGetTask != null) {
						mRestGetTask.cancel(false);
					}

					mRestGetTask = null;
					mDialog = null;
				}
			});

			Utils.executeAsyncTask(mRestGetTask, mAccount.url, mId);

			return true;
			
		case R.id.menu_upload:
			// The activity title is passed to the file picker as the name of the album being
			// uploaded to.
			String title = getActivity().getTitle().toString();
			Intent intent = new Intent(getActivity(), FileManagerActivity.class);
			intent.putExtra(Const.GALLERY3_ALBUMNAME, title);
			this.startActivityForResult(intent, ACTIVITY_REQUEST_UPLOAD);
			return true;

		case R.id.menu_add:

			InputDialogFrag d = InputDialogFrag.newInstance(R.string.title_createalbum, null);
			d.setOnConfirmOkListener(new OnConfirmOkListener() {

				@Override
				public void confirmOk(int requestId, Bundle arg) {

					// A null bundle from the input dialog means no name was returned, so nothing
					// is posted.
					if (arg != null) {
						String album = arg.getString(Const.GALLERY3_ALBUMNAME);

						// add album
						mRestPostTask = new RestPostTask();
						showProgressDialog(new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								if (mRestPostTask != null) {
									mRestPostTask.cancel(false);
								}

								mRestPostTask = null;
								mDialog = null;

							}
						});

						// RestPostTask takes host, api key, parent album id and new album name in
						// this order.
						Utils.executeAsyncTask(mRestPostTask, mAccount.url, mAccount.apikey, mId, album);
					}

				}
			});

			d.show(getActivity().getSupportFragmentManager(), null);

			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, such as a cancelled picker, is ignored.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == ACTIVITY_REQUEST_DOWNLOAD) {
				String path = data.getStringExtra(Const.EXTRA_DL_FILEPATH);

				if (path != null) {

					File f = new File(path);
					// The chosen directory must be writable, otherwise no download starts and the
					// selection is dropped.
					if (!f.canWrite()) {
						mActionMode.finish();
						Utils.toast(getActivity(), R.string.msg_no_permission_to_write);
						return;
					}

					ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
					for (Gallery3Item g : mModel) {

						// Albums and unselected items are left out, so only selected files are
						// downloaded.
						if (!g.selected || g.getType().equals(Const.GALLERY_TYPE_ALBUM)) {
							continue;
						}

						ContentValues cv = new ContentValues();
						cv.put("id", g.getId());
						cv.put("name", g.getName());
						cvs.add(cv);

					}

					// Finishing the action mode runs onDestroyActionMode, which clears every
					// selected flag, so the list has to be collected first.
					mActionMode.finish();

					Intent i = new Intent(getActivity(), DownloadService.class);
					i.putExtra(Const.GALLERY3_ACCOUNT, mAccount.toCv());
					i.putParcelableArrayListExtra(Const.GALLERY3_FILE, cvs);
					i.putExtra(Const.GALLERY3_SELECTED_DIR, path);
					getActivity().startService(i);

				}
			} else if (requestCode == ACTIVITY_REQUEST_UPLOAD) {
				if (data == null) {
					return;
				}

				// The picked file paths go to UploadService together with the account and the
				// target album id.
				ArrayList<String> list = data.getStringArrayListExtra(Const.EXTRA_UPLOAD_ITEMS);
				Intent i = new Intent(getActivity(), UploadService.class);
				i.putExtra(Const.GALLERY3_ACCOUNT, mAccount.toCv());
				i.putExtra(Const.GALLERY3_ID, mId);
				i.putStringArrayListExtra(Const.GALLERY3_FILE, list);
				getActivity().startService(i);
			}

		}

	}

	/**
	 * Drives the contextual selection mode: a long press starts it, taps then toggle items through
	 * gridItemSelectToggle, and ending it clears the whole selection.
	 */
	private class ActionModeHelper implements ActionMode.Callback, OnItemLongClickListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.grid_album_actionbar, menu);
			// Kept so gridItemSelectToggle can hide edit while several items are selected.
			mEditMenuItem = menu.findItem(R.id.menu_edit);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
			case R.id.menu_share:
				Intent sendIntent = new Intent();
				// Joins the web URL of each selected item, one per line, into a single plain-text
				// share; items without a URL are skipped.
				StringBuilder sBuilder = new StringBuilder();
				String s;
				for (Gallery3Item g : mModel) {
					if (g.selected) {
						s = g.getWebURL();
						if (s != null) {
							sBuilder.append(s + "\n");
						}
					}
				}
				mActionMode.finish();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, sBuilder.toString());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				return true;

			case R.id.menu_edit:
				int count = mAdapter.getCount();
				Gallery3Item selectedItem = null;
				Gallery3Item griditem;
				// Walks backwards, so the selected item with the highest position is taken; edit
				// is only visible when one item is selected, so that is the single one.
				for (int i = count - 1; i >= 0; i--) {
					griditem = mAdapter.getItem(i);

					if (griditem.selected) {
						selectedItem = griditem;
						break;
					}

				}

				mActionMode.finish();

				final String oname = selectedItem.getTitle();
				final String id = selectedItem.getId();

				String type = selectedItem.getType();
				// Dialog title by type: video, album or image are checked in that order.
				int msg = 0;
				if (Gallery3Utils.isVideo(type)) {
					msg = R.string.title_edit_video;
				} else if (Gallery3Utils.isAlbum(type)) {
					msg = R.string.title_edit_album;
				} else if (Gallery3Utils.isImage(type)) {
					msg = R.string.title_edit_image;
				}

				InputDialogFrag d = InputDialogFrag.newInstance(msg, oname);
				d.setOnConfirmOkListener(new OnConfirmOkListener() {

					@Override
					public void confirmOk(int requestId, Bundle bundle) {

						if (bundle != null) {
							String name = bundle.getString(Const.GALLERY3_ALBUMNAME);

							// A PUT is sent only when the name really changed.
							if (!name.equals(oname)) {
								mRestPutTask = new RestPutTask();
								showProgressDialog(new OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										if (mRestPutTask != null) {
											mRestPutTask.cancel(false);
										}
										
										mRestPutTask = null;
										mDialog = null;

									}
								});

								Utils.executeAsyncTask(mRestPutTask, mAccount.url, mAccount.apikey, id, name);
							}

						}

					}
				});

				d.show(getActivity().getSupportFragmentManager(), null);
				return true;

			case R.id.menu_download:

				Intent i = new Intent(getActivity(), FileManagerActivity.class);
				// Asks the file manager to pick a directory; the result arrives in
				// onActivityResult under ACTIVITY_REQUEST_DOWNLOAD.
				i.putExtra(Const.GALLERY3_SELECTED_DIR, true);
				GridAlbumFrag.this.startActivityForResult(i, ACTIVITY_REQUEST_DOWNLOAD);

				return true;

			case R.id.menu_delete:
				// Ids are collected now, in reverse grid order, and captured by the confirm
				// callback; the action mode stays open until the user confirms.
				final ArrayList<String> list = new ArrayList<String>();
				count = mAdapter.getCount();
				for (int j = count - 1; j >= 0; j--) {
					griditem = mAdapter.getItem(j);

					if (griditem.selected) {
						list.add(griditem.getId());
					}

				}

				String title = getString(R.string.msg_operation);
				String content = getString(R.string.msg_confirm_delete);

				ConfirmDialogFrag df = ConfirmDialogFrag.newInstance(CONFIRM_REQUEST_DELETE, title, content);
				df.setOnConfirmOkListener(new OnConfirmOkListener() {

					@Override
					public void confirmOk(int requestId, Bundle bundle) {
						// Only the delete confirmation reaches this listener, matched by its
						// request code.
						if (requestId == CONFIRM_REQUEST_DELETE) {
							mActionMode.finish();
							mDelTask = new RestDelTask();

							showProgressDialog(new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {

									if (mDelTask != null) {
										mDelTask.cancel(false);
									}

									mDelTask = null;
									mDialog = null;
								}
							});

							// RestDelTask takes host, api key and the id list as untyped
							// parameters, cast back in doInBackground.
							Utils.executeAsyncTask(mDelTask, mAccount.url, mAccount.apikey, list);
						}

					}
				});
				df.show(getActivity().getSupportFragmentManager(), null);
				return true;

			default:
				;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;

			// Clears every selected flag and redraws only when something was selected.
			if (mSelectedItems > 0) {
				mSelectedItems = 0;
				for (Gallery3Item item : mModel) {
					item.selected = false;
				}
				mAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Gallery3Item item = (Gallery3Item) parent.getItemAtPosition(position);
			// A long press only starts the mode and selects the pressed item; while a mode is
			// active it is consumed without toggling anything.
			if (mActionMode == null) {
				mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(this);
				gridItemSelectToggle(item);
			}

			return true;
		}

	}

	/**
	 * Caches the four child views of a grid cell so recycled cells skip findViewById.
	 */
	static class ViewHolder {

		ImageView iv = null;
		ImageView iv_video = null;
		ImageView ivselect = null;
		TextView tv = null;

		public ViewHolder(View v) {
			iv = (ImageView) v.findViewById(R.id.gridimage);
			iv_video = (ImageView) v.findViewById(R.id.video_indicator);
			tv = (TextView) v.findViewById(R.id.gridimage_label);
			ivselect = (ImageView) v.findViewById(R.id.gridselect);
		}

	}

	private class GridAlbumAdapter extends ArrayAdapter<Gallery3Item> {

		private ImageLoader loader = null;

		public GridAlbumAdapter(ImageLoader loader, List<Gallery3Item> model) {
			super(getActivity(), R.layout.grid_item, model);
			this.loader = loader;
		}

		/**
		 * Recycles convertView through its ViewHolder tag and resets every part of the cell, since
		 * a recycled cell still shows the previous item's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			ViewHolder holder = null;
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.grid_item, parent, false);
				holder = new ViewHolder(v);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			Gallery3Item item = getItem(position);
			// The label is hidden first and shown only for a non-null title, so a reused cell
			// never keeps an old label.
			holder.tv.setVisibility(View.GONE);
			if (item.getTitle() != null) {
				holder.tv.setVisibility(View.VISIBLE);
				holder.tv.setText(item.getTitle());
			}

			holder.iv.setImageResource(R.drawable.loading);

			if (item.getType().equals(Const.GALLERY_TYPE_VIDEO)) {
				holder.iv_video.setVisibility(View.VISIBLE);
			} else {
				holder.iv_video.setVisibility(View.GONE);
			}

			// The loading drawable is started as an animation; it is replaced right after by the
			// default image or by whatever the loader shows.
			mAnimation = (AnimationDrawable) holder.iv.getDrawable();
			
			if (mAnimation != null) {
				mAnimation.start();
			}

			if (item.selected) {
				holder.ivselect.setVisibility(View.VISIBLE);
			} else {
				holder.ivselect.setVisibility(View.GONE);
			}

			// Items without a thumbnail URL get the default image; the others are loaded by the
			// ImageLoader into the cell.
			if (item.getThumb() == null) {

				holder.iv.setImageResource(R.drawable.image);

			} else {

				loader.displayImage(item.getThumb(), holder.iv);

			}

			return v;
		}
	}

	/**
	 * Fetches the album tree, turns each child entity into a Gallery3Item and streams them to the
	 * adapter through publishProgress. The result is null on success or an error message, where
	 * exit marks a 404.
	 */
	private class RestGetTask extends AsyncTask<String, Gallery3Item, String> {

		@Override
		protected String doInBackground(String... params) {
			String errMsg = null;
			try {
				String host = params[0];
				String id = params[1];

				// a null item tells onProgressUpdate to clear the list
				Gallery3Item item = null;
				publishProgress(item);

				boolean bPort = false;
				JSONObject json;

				// Rest tree URL for album id at depth 1, so the response lists the album and its
				// direct children.
				String url = Gallery3Utils.getRestTreeURL(host, id, 1);
				Uri uri = Uri.parse(url);
				int galleryPort = uri.getPort();
				// An explicit port other than 80 marks a gallery on a custom port; then every
				// value below is passed through Gallery3Utils.getRealURL with that port.
				if (galleryPort == -1 || galleryPort == 80) {
					bPort = false;
				} else {
					bPort = true;
				}
				// The requested verb is named in the X-Gallery-Request-Method header together with
				// the api key.
				Response res = HttpConnection.newInstance(url).header("X-Gallery-Request-Key", mAccount.apikey)
						.header("X-Gallery-Request-Method", "get").get();

				if (res == null) {
					throw new IOException("no response");
				}

				if (res.statusCode() == 200) {
					json = Gallery3Utils.getJSON(res.body());
					if (json == null) {
						throw new IOException("parse json object failed.");
					}

				} else if (res.statusCode() == 404) {
					// The message exit is what onPostExecute matches to show the not found toast.
					throw new IOException("exit");
				} else {
					throw new IOException("retrieve failed.");
				}

				JSONObject entity;
				JSONArray entity_key;
				JSONArray entities = Gallery3Utils.getEntities(json);
				String s;
				String v;
				String nv;

				if (entities != null) {

					int entities_count = entities.length();
					if (entities_count > 0) {
						// the first entity is the album itself
						entity = entities.getJSONObject(0);
						entity = Gallery3Utils.getEntity(entity);
						int count;
						for (int i = 1; i < entities_count; i++) {
							entity = entities.getJSONObject(i);
							entity = Gallery3Utils.getEntity(entity);
							item = new Gallery3Item();

							entity_key = entity.names();
							count = entity_key.length();

							// Copies every field of the entity into the item as a string, keyed by
							// the field name.
							for (int j = 0; j < count; j++) {
								s = entity_key.getString(j);
								v = entity.getString(s);
								nv = v;
								if (bPort) {
									nv = Gallery3Utils.getRealURL(v, galleryPort);
								}
								item.set(s, nv);
							}
							publishProgress(item);
						}

					}
				}
							
			} catch (IOException e) {
				e.printStackTrace();
				// The exception message becomes the result, with a fixed text when it has none, so
				// onPostExecute can tell exit from other failures.
				errMsg = e.getMessage();
				if (errMsg == null) {
					errMsg = "IOException";
				}

			} catch (JSONException e) {
				e.printStackTrace();
				errMsg = "JSONException";

			} finally {
				// Read once, as a cancel on the UI thread may clear mDialog meanwhile.
				ProgressDialog dialog = mDialog;
				if (dialog != null) {
					dialog.dismiss();
				}
			}

			return errMsg;
		}

		@Override
		protected void onProgressUpdate(Gallery3Item... values) {
			// A null value is the clear signal published at the start of doInBackground.
			if (values[0] == null) {
				mAdapter.clear();
			} else {
				mAdapter.add(values[0]);
			}
		}

		@Override
		protected void onCancelled(String result) {

			if (getActivity() != null) {
				Utils.toast(getActivity(), R.string.msg_cancelled);
			}

		}

		@Override
		protected void onPostExecute(String result) {

			if (getActivity() != null) {
				// Cancellation already toasted in onCancelled, so only a finished run with an
				// error message toasts here.
				if (!isCancelled() && result != null) {
					if (result.equals("exit")) {
						Utils.toast(getActivity(), R.string.msg_not_found);
					} else {
						Utils.toast(getActivity(), R.string.msg_retrieve_failed);
					}
				}
			}

		}

	}

	/**
	 * Deletes items one id at a time; a failed id is logged and skipped, and each success
	 * publishes its id so the grid drops it at once.
	 */
	private class RestDelTask extends AsyncTask<Object, String, Void> {

		@Override
		protected Void doInBackground(Object... params) {

			String host = params[0].toString();
			String apikey = params[1].toString();
			ArrayList<String> ids = (ArrayList<String>) params[2];
			String url;
			Response res;

			for (String id : ids) {
				url = NetHelper.getEncodeURL(Gallery3Utils.getRestURL(host, id));

				// Checked before each request, so a cancel stops the loop between deletions rather
				// than during one.
				if (isCancelled()) {
					break;
				}

				try {

					// The request is sent with get() and the verb delete travels in the
					// X-Gallery-Request-Method header.
					res = HttpConnection.newInstance(url).header("X-Gallery-Request-Key", apikey)
							.header("X-Gallery-Request-Method", "delete").get();

					if (res == null) {
						throw new IOException("no response");
					}

					if (res.statusCode() == 200) {
						publishProgress(id);
					} else if (res.statusCode() == 404) {
						throw new IOException("exit");
					} else {
						throw new IOException("delte failed.");
					}

				} catch (IOException e) {

					e.printStackTrace();

				}

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {

			if (getActivity() != null) {
				int count = mAdapter.getCount();
				Gallery3Item item;
				// Removes the first adapter item with the deleted id; only one match is expected,
				// so the loop stops there.
				for (int i = 0; i < count; i++) {
					item = mAdapter.getItem(i);

					if (item.getId().equals(values[0])) {
						mAdapter.remove(item);
						break;
					}

				}

			}
		}

		@Override
		protected void onCancelled(Void v) {
			if (getActivity() != null && mDialog != null) {
				mDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(Void v) {

			if (getActivity() != null) {
				mDialog.dismiss();
			}
		}

	}

	/**
	 * Creates a child album under the album id, then fetches the new entity from the returned url
	 * and inserts it at the front of the grid.
	 */
	private class RestPostTask extends AsyncTask<String, Gallery3Item, String> {

		@Override
		protected String doInBackground(String... params) {

			String errMsg = null;

			try {

				String host = params[0];
				String apikey = params[1];
				String id = params[2];
				String album = params[3];

				String parent = NetHelper.getEncodeURL(Gallery3Utils.getRestURL(host, id));

				JSONObject json = Gallery3Utils.albumJSON(album);
				Response res = HttpConnection.newInstance(parent).data("entity", json.toString())
						.header("X-Gallery-Request-Key", apikey).header("X-Gallery-Request-Method", "post").post();

				if (res == null) {
					throw new IOException("no response");
				}

				// Success is 201; its body holds the url of the new album, which is read back with
				// a second request.
				if (res.statusCode() == 201) {
					JSONObject json1 = Gallery3Utils.getJSON(res.body());
					String newURL = json1.getString("url");

					res = HttpConnection.newInstance(newURL).header("X-Gallery-Request-Key", apikey)
							.header("X-Gallery-Request-Method", "get").get();

					if (res == null || res.statusCode() != 200) {
						throw new IOException("no album");
					}
									
					String s;
					String v;
					String nv;
					boolean bPort = false;

					Uri uri = Uri.parse(newURL);
					int galleryPort = uri.getPort();
					if (galleryPort == -1 || galleryPort == 80) {
						bPort = false;
					} else {
						bPort = true;
					}

					JSONObject entity = Gallery3Utils.getJSON(res.body());
					entity = Gallery3Utils.getEntity(entity);

					Gallery3Item item = new Gallery3Item();

					JSONArray entity_key = entity.names();
					int count = entity_key.length();
					for (int j = 0; j < count; j++) {
						s = entity_key.getString(j);
						v = entity.getString(s);
						nv = v;
						if (bPort) {
							nv = Gallery3Utils.getRealURL(v, galleryPort);
						}
						item.set(s, nv);
					}
					publishProgress(item);

				} else {
					// Every failure is reported as err, which onPostExecute turns into the
					// create-album-failed toast.
					errMsg = "err";
				}
			} catch (IOException e) {
				e.printStackTrace();
				errMsg = "err";

			} catch (JSONException e) {
				e.printStackTrace();
				errMsg = "err";
			}

			return errMsg;
		}

		@Override
		protected void onProgressUpdate(Gallery3Item... values) {

			if (getActivity() != null) {
				// Inserted at position 0, so the new album appears first instead of after the
				// existing items.
				mAdapter.insert(values[0], 0);
			}

		}

		@Override
		protected void onCancelled(String str) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(String result) {

			if (getActivity() != null) {
				mDialog.dismiss();

				if (result != null) {
					Utils.toast(getActivity(), R.string.msg_create_album_fail);
				}
			}
		}

	}

	/**
	 * Renames an item by sending its new title as the entity, with the verb put named in the
	 * header, and patches the title in the adapter on success.
	 */
	private class RestPutTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			String errMsg = null;
			String host = params[0];
			String apikey = params[1];
			String id = params[2];
			String newname = params[3];
			String url = NetHelper.getEncodeURL(Gallery3Utils.getRestURL(host, id));

			try {
				JSONObject json = new JSONObject();
				json.put("title", newname);

				Response res = HttpConnection.newInstance(url).data("entity", json.toString())
						.header("X-Gallery-Request-Key", apikey).header("X-Gallery-Request-Method", "put").post();

				if (res == null) {
					throw new IOException("no response");
				}

				if (res.statusCode() == 200) {
					// Id and new name are published together so the UI thread can find the item
					// and set its title.
					publishProgress(id, newname);
				} else if (res.statusCode() == 404) {
					throw new IOException("exit");
				} else {
					throw new IOException("retrieve failed.");
				}

			} catch (IOException e) {

				e.printStackTrace();
				errMsg = e.getMessage();
				if (errMsg == null) {
					errMsg = "IOException";
				}

			} catch (JSONException e) {

				e.printStackTrace();
				errMsg = "JSONException";
			}

			return errMsg;
		}

		@Override
		protected void onProgressUpdate(String... values) {

			if (getActivity() != null) {

				String id = values[0];
				String name = values[1];

				int count = mAdapter.getCount();
				Gallery3Item item;
				for (int i = 0; i < count; i++) {
					item = mAdapter.getItem(i);

					if (item.getId().equals(id)) {
						item.setTitle(name);
						break;
					}

				}
				// The title is changed on the item in place, so the adapter has to be told to
				// redraw.
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled(String result) {

			if (getActivity() != null && mDialog != null) {
				mDialog.dismiss();
			}

		}

		@Override
		protected void onPostExecute(String result) {

			if (getActivity() != null) {
				mDialog.dismiss();

				if (result != null) {
					if (result.equals("exit")) {
						Utils.toast(getActivity(), R.string.msg_not_found);
					} else {
						Utils.toast(getActivity(), R.string.msg_retrieve_failed);
					}
				}

			}

		}

	}

	/**
	 * Flips an item's selected flag and keeps the counter, action mode title and edit visibility
	 * in step. Example: with two items selected, toggling one off gives a count of 1, a title
	 * starting with 1 and edit visible again; toggling the last one off brings the count to 0 and
	 * finishes the mode.
	 */
	private void gridItemSelectToggle(Gallery3Item item) {

		item.selected = !item.selected;
		if (item.selected) {
			mSelectedItems++;
		} else {
			mSelectedItems--;
		}

		if (mSelectedItems <= 0) {
			mSelectedItems = 0;
			mActionMode.finish();
		} else {
			mActionMode.setTitle(mSelectedItems + " " + getString(R.string.label_selected));
		}
		mAdapter.notifyDataSetChanged();

		if (mEditMenuItem != null) {
			if (mSelectedItems > 1) {
				mEditMenuItem.setVisible(false);
			} else {
				mEditMenuItem.setVisible(true);
			}
		}

	}

	/**
	 * Replaces mDialog with a new cancelable dialog; touches outside don't cancel it, only the
	 * back key does, which runs the caller's listener to cancel its task.
	 */
	private void showProgressDialog(OnCancelListener listener) {
		mDialog = new ProgressDialog(getActivity());
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(getString(R.string.msg_processing));
		mDialog.setOnCancelListener(listener);
		// Clearing the field on dismiss is what lets onActivityCreated test mDialog == null to see
		// that no dialog is showing.
		mDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mDialog = null;
			}
		});
		mDialog.show();
		// Called after show() so the custom layout replaces the views the dialog sets up when
		// first shown.
		mDialog.setContentView(R.layout.progress_dialog);

	}

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			if (mModel != null) {
				Gallery3Item item = mModel.get(position);
				// While selecting, a tap only toggles the item; otherwise albums open a nested
				// grid, videos go to an external player and other items open the image viewer.
				if (mActionMode != null) {
					gridItemSelectToggle(item);
				} else if (Gallery3Utils.isAlbum(item.getType())) {
					Intent intent = new Intent(getActivity(), GridAlbumActivity.class);
					intent.putExtra(Const.GALLERY3_TITLE, item.getTitle());
					intent.putExtra(Const.GALLERY3_ID, item.getId());
					intent.putExtra(Const.GALLERY3_ACCOUNT, mAccount.toCv());
					startActivity(intent);
				} else if (Gallery3Utils.isVideo(item.getType())) {
					// Videos are played from their public file URL; without one a toast is shown
					// instead.
					String url = item.getPublicFile();
					
					if (url == null) {
						Utils.toast(getActivity(), R.string.msg_can_not_play_video);
						
					} else {

						try {

							Uri video = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.setData(video);

							boolean isIntentSafe = false;
							PackageManager manager = getActivity().getPackageManager();
							List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

							// Starts the player only when at least one activity resolves the
							// intent; the catch covers a resolver that vanishes in between.
							if (infos.size() > 0) {
								isIntentSafe = true;
							}

							if (isIntentSafe) {
								startActivity(intent);
							} else {
								Utils.toast(getActivity(), R.string.msg_can_not_play_video);
							}

						} catch (ActivityNotFoundException e) {
							Utils.toast(getActivity(), R.string.msg_can_not_play_video);
						}

					}

				} else {
					// The viewer gets every non-album item of the album plus the tapped id, so it
					// can page through the album's media starting at that item.
					ArrayList<ContentValues> list = new ArrayList<ContentValues>();
					Intent intent  = new Intent(getActivity(), GalleryImageViewActivity.class);
					for (Gallery3Item gitem : mModel) {
						if (!Gallery3Utils.isAlbum(gitem.getType())) {
							list.add(gitem.toCv());
						}
					}

					intent.putExtra(Const.GALLERY3_ACCOUNT, mAccount.toCv());
					intent.putParcelableArrayListExtra(Const.GALLERY3_IMAGES, list);
					intent.putExtra(Const.GALLERY3_ID, item.getId());
					startActivity(intent);
					
				}
			}

		}
	};

	/**
	 * Called by the image loader for each thumbnail connection; the same api key and get header as
	 * the REST calls are added.
	 */
	@Override
	public void postCfgHttpConn(HttpURLConnection conn) {
		conn.addRequestProperty("X-Gallery-Request-Key", mAccount.apikey);
		conn.addRequestProperty("X-Gallery-Request-Method", "get");

	}
	
	/**
	 * Written by getView for each cell it fills, so it holds the loading animation of the most
	 * recently drawn cell.
	 */
	AnimationDrawable mAnimation;

}
