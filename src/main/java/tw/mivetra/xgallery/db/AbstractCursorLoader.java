package tw.mivetra.xgallery.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor of buildCursor() in the background and keeps the last one delivered. A
 * replaced cursor is closed, and so is the kept one on reset.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor mCursor = null;

	public AbstractCursorLoader(final Context context) {
		super(context);
	}

	/**
	 * Runs on the loader's background thread.
	 */
	protected abstract Cursor buildCursor();

	@Override
	public Cursor loadInBackground() {
		Cursor c = buildCursor();
		if (c != null) {
			// Fills the cursor window here, not on the UI thread.
			c.getCount();
		}
		return c;
	}

	@Override
	public void deliverResult(final Cursor cursor) {
		// A result arriving after reset has no one to take it.
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		Cursor old = mCursor;
		mCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		if (old != null && old != cursor && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		// onContentChanged() while stopped leaves a flag that takeContentChanged reads here.
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(final Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
