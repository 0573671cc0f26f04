/*
 * Runs the stored query with its arguments whenever the base loader asks for a cursor, and deletes
 * user rows in the background. The delete task is built with this loader. After the row is
 * removed, the task's onPostExecute calls onContentChanged and the loader queries again.
 */
package tw.mivetra.xgallery.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 *
 * Cursor loader backed by a raw SQLite query
 */
public class SQLiteCursorLoader extends AbstractCursorLoader {

	private SQLiteOpenHelper db = null;
	private String rawQuery = null;
	private String[] args = null;

	public SQLiteCursorLoader(final Context context, final SQLiteOpenHelper db, final String rawQuery, final String[] args) {
		super(context);

		this.db = db;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	@Override
	protected Cursor buildCursor() {
		return db.getReadableDatabase().rawQuery(rawQuery, args);
	}

	@Override
	public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {
	}

	public void delete(final int _id) {
		// The helper and the id go through execute as plain Objects, so doInBackground must read
		// them in this same order.
		new DeleteTask(this).execute(db, _id);
	}

	private class DeleteTask extends SQLContentChangingTask<Object, Void, Void> {

		DeleteTask(final SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(final Object... params) {

			SQLiteOpenHelper s = (SQLiteOpenHelper) params[0];
			int _id = (Integer) params[1];

			// An id with no matching row deletes nothing, yet the loader is still told its content
			// changed and requeries.
			String whereClause = "_id=" + _id;
			s.getWritableDatabase().delete("tbl_users", whereClause, null);

			return null;
		}

	}

}
