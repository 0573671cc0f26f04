/*
 * Lists the saved Gallery3 accounts, one row per row of tbl_users, and lets the user open, add,
 * edit or delete them. An SQLiteCursorLoader fetches the rows in the background and hands each new
 * cursor to GallerySiteCursorAdapter, which shows each account's desc. A footer view stays under
 * the list until a load finishes. Add and edit start GalleryEditActivity for a result, and an OK
 * result makes the loader reload; delete asks first through a confirm dialog and then goes through
 * the same loader.
 */
package tw.mivetra.xgallery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import tw.mivetra.xgallery.db.DbHelper;
import tw.mivetra.xgallery.db.Gallery3User;
import tw.mivetra.xgallery.db.SQLiteCursorLoader;

public class MainFrag extends ListFragment {

	/**
	 * The confirm listener checks this id again, so it deletes only for the dialog this fragment
	 * opened.
	 */
	private static final int CONFIRM_REQUEST_DELETE = 912;

	/**
	 * Because the instance is retained, this survives configuration changes, and onActivityCreated
	 * uses its presence to choose between initLoader and restartLoader.
	 */
	private GallerySiteCursorAdapter mAdapter = null;
	/**
	 * Assigned each time onCreateLoader runs; delete and reload both go through it, so a loader
	 * must have been created first.
	 */
	private SQLiteCursorLoader mLoader = null;
	private DbHelper db = null;

	/**
	 * Add and edit share this code, and onActivityResult does not check it, so any OK result
	 * reloads the list.
	 */
	private static final int GALLERY_EDIT_ACTIVITY_CODE = 999;

	/**
	 * Shown under the list while rows load, then removed when a load finishes or the loader
	 * resets.
	 */
	View mFootView = null;

	public static MainFrag newInstance() {
		return new MainFrag();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main, container, false);

		// Inflated without a parent because the ListView attaches it as a footer later.
		mFootView = inflater.inflate(R.layout.footview, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment and its fields across configuration changes, which is what lets the
		// else branch below reuse the adapter.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		if (mAdapter == null) {
			// The flags constructor needs Honeycomb; flags 0 registers no content observer, so new
			// data arrives only through the loader.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAdapter = new GallerySiteCursorAdapter(getActivity(), null, 0);
			} else {
				mAdapter = new GallerySiteCursorAdapter(getActivity(), null);
			}
			getActivity().getSupportLoaderManager().initLoader(0, null,
					mLoaderCBs);
		} else {
			// Restarting runs onCreateLoader again, which reassigns mLoader and delivers a fresh
			// cursor to the retained adapter.
			getActivity().getSupportLoaderManager().restartLoader(0, null,
					mLoaderCBs);
		}

		// The footer is added before setAdapter because older ListView versions accept footers
		// only then; the view is new on each call, so it is added again.
		getListView().addFooterView(mFootView);
		getListView().setAdapter(mAdapter);
	}

	@Override
	public void onPause() {
		unregisterForContextMenu(getListView());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The context menu is registered only while the fragment is resumed, matching the
		// unregister in onPause.
		registerForContextMenu(getListView());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			Intent i = new Intent(getActivity(), GalleryEditActivity.class);
			startActivityForResult(i, GALLERY_EDIT_ACTIVITY_CODE);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Returns the cursor moved to this row; Gallery3User reads the account from it.
		Cursor c = (Cursor) mAdapter.getItem(position);
		final Gallery3User user = new Gallery3User(c);

		Intent intent = new Intent(getActivity(), GridAlbumActivity.class);
		intent.putExtra(Const.GALLERY3_TITLE, user.desc);
		// The account's values travel as ContentValues from toCv, alongside the fixed album id
		// "1".
		intent.putExtra(Const.GALLERY3_ID, "1");
		intent.putExtra(Const.GALLERY3_ACCOUNT, user.toCv());
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.main_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.menu_edit:
			// The account is sent so the editor opens prefilled with this row.
			Cursor c = (Cursor) mAdapter.getItem(info.position);
			Gallery3User user = new Gallery3User(c);

			Intent i = new Intent(getActivity(), GalleryEditActivity.class);
			i.putExtra(Const.GALLERY3_ACCOUNT, user.toCv());

			startActivityForResult(i, GALLERY_EDIT_ACTIVITY_CODE);
			break;

		case R.id.menu_delete:
			c = (Cursor) mAdapter.getItem(info.position);
			// The account is read now, while the cursor sits on this row, and captured final so OK
			// deletes this _id even if the list changes meanwhile.
			final Gallery3User fuser = new Gallery3User(c);
			ConfirmDialogFrag d = ConfirmDialogFrag.newInstance(
					CONFIRM_REQUEST_DELETE, getString(R.string.title_operation),
					getString(R.string.msg_confirm_delete));
			d.setOnConfirmOkListener(new OnConfirmOkListener() {

				@Override
				public void confirmOk(int requestId, Bundle bundle) {
					if (requestId == CONFIRM_REQUEST_DELETE) {
						mLoader.delete(fuser._id);
					}
				}
			});
			d.show(getActivity().getSupportFragmentManager(), null);
			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled edit leaves the list as is; OK forces the loader to query tbl_users again.
		if (resultCode == Activity.RESULT_OK) {
			mLoader.onContentChanged();
		}
	}

	// ---------------------------------------------------------
	// SQLite loader
	// ---------------------------------------------------------
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCBs = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Activity activity = getActivity();
			db = DbHelper.getInstance(activity);
			// Selects every column so Gallery3User can read a full account from each row.
			String rawQuery = "SELECT * from tbl_users";
			mLoader = new SQLiteCursorLoader(activity, db, rawQuery, null);
			return mLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
			// Results that arrive after the fragment has left its activity are dropped.
			if (getActivity() != null) {
				if (mAdapter != null)
					mAdapter.changeCursor(c);
				// Checking the count avoids removing the footer again on later loads.
				if (getListView().getFooterViewsCount() > 0)
					getListView().removeFooterView(mFootView);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (getActivity() != null) {
				if (mAdapter != null)
					mAdapter.changeCursor(null);
				if (getListView().getFooterViewsCount() > 0)
					getListView().removeFooterView(mFootView);
			}
		}

	};

	class GallerySiteCursorAdapter extends ResourceCursorAdapter {

		@SuppressWarnings("deprecation")
		public GallerySiteCursorAdapter(Context context, Cursor c) {
			super(context, R.layout.main_row, c);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public GallerySiteCursorAdapter(Context context, Cursor c, int flags) {
			super(context, R.layout.main_row, c, flags);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			if (c == null)
				return;

			ViewHolder holder;
			// A new row view gets a holder stored in its tag; recycled views reuse it, so
			// findViewById runs once per view.
			if (v.getTag() == null) {
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			Gallery3User u = new Gallery3User(c);
			holder.tv_desc.setText(u.desc);
		}
	}

	static class ViewHolder {
		private TextView tv_desc = null;

		public ViewHolder(View row) {
			tv_desc = (TextView) row.findViewById(R.id.main_row);
		}
	}
}
