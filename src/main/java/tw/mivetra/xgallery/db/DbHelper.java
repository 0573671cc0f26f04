/*
 * Keeps one shared SQLite database with a single user table, and writes to it off the main thread.
 * getInstance builds the one helper lazily from the application context. insert and update pack
 * their arguments into ContentValues and hand them to AsyncTasks. Those tasks reach the writable
 * database through the same static instance and wrap each write in a transaction. Callers get no
 * result or completion signal back from these writes.
 */
package tw.mivetra.xgallery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

public class DbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "xgallery.db";
	private static final int DATABASE_SCHEMA = 1;

	private static volatile DbHelper helper = null;

	/**
	 * Double-checked locking on the volatile field builds the helper at most once. Keeping the
	 * application context means the singleton never holds on to the caller's activity.
	 */
	public static DbHelper getInstance(final Context c) {
		if (helper == null) {
			synchronized (DbHelper.class) {
				if (helper == null) {
					helper = new DbHelper(c.getApplicationContext());
				}
			}
		}
		return helper;
	}

	private Context mContext = null;

	private DbHelper(final Context c) {
		super(c, DATABASE_NAME, null, DATABASE_SCHEMA);

		mContext = c;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.beginTransaction();

			// Column order here (_id, url, user, apikey, desc) is the order Gallery3User reads by
			// position from a Cursor.
			db.execSQL("CREATE TABLE tbl_users (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
					+ "url TEXT NOT NULL, "
					+ "user TEXT NOT NULL, "
					+ "apikey TEXT, "
					+ "desc TEXT NOT NULL"
					+ ");");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing to do.
	}

	/**
	 * A row is only inserted when apikey is non-null; with a null key the call does nothing,
	 * although the column itself allows NULL.
	 */
	public void insert(final String url, final String user, final String apikey, final String desc) {
		if (apikey != null) {
			ContentValues cv = new ContentValues();

			cv.put("url", url);
			cv.put("user", user);
			cv.put("apikey", apikey);
			cv.put("desc", desc);

			new InsertTask().execute(cv);
		}
	}

	public void update(final int _id, final String url, final String user, final String apikey, final String desc) {
		ContentValues cv = new ContentValues();

		cv.put("url", url);
		cv.put("user", user);
		cv.put("apikey", apikey);
		cv.put("desc", desc);

		new UpdateTask().execute(_id, cv);
	}

	private class UpdateTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {

			// Reads the static instance rather than the enclosing object; once getInstance has
			// run, these are the same helper.
			SQLiteDatabase wdb = helper.getWritableDatabase();

			// params must arrive in the order update passed them to execute: the Integer id first,
			// then the ContentValues.
			int _id = (Integer) params[0];
			ContentValues cv = (ContentValues) params[1];

			try {
				wdb.beginTransaction();
				// The id is concatenated into the where clause; an id that matches no row updates
				// nothing.
				String whereClause = "_id=" + _id;
				wdb.update("tbl_users", cv, whereClause, null);
				wdb.setTransactionSuccessful();
			} finally {
				wdb.endTransaction();
			}

			return null;
		}

	}

	private class InsertTask extends AsyncTask<ContentValues, Void, Void> {

		@Override
		protected Void doInBackground(ContentValues... params) {
			SQLiteDatabase wdb = helper.getWritableDatabase();

			ContentValues cv = params[0];
			try {
				wdb.beginTransaction();
				wdb.insert("tbl_users", null, cv);
				wdb.setTransactionSuccessful();
			} finally {
				wdb.endTransaction();
			}

			return null;
		}

	}

}
