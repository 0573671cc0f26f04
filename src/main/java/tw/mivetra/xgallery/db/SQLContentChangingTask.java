/*
 * An AsyncTask base that tells the given Loader its content changed once the background work
 * finishes, so the loader reloads; a null loader skips that notice.
 */
package tw.mivetra.xgallery.db;

import android.os.AsyncTask;
import android.support.v4.content.Loader;

public abstract class SQLContentChangingTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {

	private Loader<?> loader = null;

	public SQLContentChangingTask(final Loader<?> loader) {
		this.loader = loader;
	}

	@Override
	protected void onPostExecute(T3 result) {
		if (loader != null) {
			loader.onContentChanged();
		}

	}
}
