/*
 * Holds one row of the user table. It is filled either from ContentValues keyed by column name or
 * from a Cursor by column position, and toCv turns it back into ContentValues.
 */
package tw.mivetra.xgallery.db;

import android.content.ContentValues;
import android.database.Cursor;

public class Gallery3User {
	public int _id = -1;

	public String url = null;
	public String user = null;
	public String desc = null;
	public String apikey = null;

	public Gallery3User(final ContentValues cv) {
		// getAsInteger returns null when _id is absent, and unboxing that into the int field
		// throws.
		_id = cv.getAsInteger("_id");
		url = cv.getAsString("url");
		user = cv.getAsString("user");
		apikey = cv.getAsString("apikey");
		desc = cv.getAsString("desc");
	}

	public Gallery3User(final Cursor c) {
		// Positions 0 to 4 expect the query to select _id, url, user, apikey and desc in table
		// order.
		_id = c.getInt(0);
		url = c.getString(1);
		user = c.getString(2);
		apikey = c.getString(3);
		desc = c.getString(4);
	}

	public ContentValues toCv() {
		ContentValues cv = new ContentValues();

		cv.put("_id", _id);
		cv.put("url", url);
		cv.put("user", user);
		cv.put("apikey", apikey);
		cv.put("desc", desc);

		return cv;
	}

}
