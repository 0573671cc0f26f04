package tw.mivetra.xgallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;

import java.util.ArrayList;

import tw.mivetra.weaklib.Utils;
import tw.mivetra.xgallery.lazylist.ImageLoader;
import tw.mivetra.xgallery.lazylist.ImageLoaderOptions;

/**
 * Launcher screen. It sets up the shared image loader, and on a normal launch shows the account
 * list and may show the changelog.
 */
public class MainActivity extends MyActionBarActivity {

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contentframe);

		// This runs on every onCreate, including after rotation. Covers are scaled to the cover
		// dimens after they are divided by the scaled density.
		ImageLoaderOptions options = ImageLoaderOptions.getDefaultOptions();

		options.scaleWidth = MiscHelper.getRealDimens(this, R.dimen.cover_width);

		options.scaleHeight = MiscHelper.getRealDimens(this, R.dimen.cover_height);

		options.scaleType = ImageLoaderOptions.SCALE_TYPE_CROP;

		ImageLoader.getInstance(this).initConfig(options);

		Intent intent = getIntent();
		String action = intent.getAction();
		// A missing action is treated as a normal launch, the same as ACTION_MAIN.
		if (action == null || action.equals(Intent.ACTION_MAIN)) {
			FragmentManager mgr = getSupportFragmentManager();
			Fragment frag = mgr.findFragmentById(R.id.mycontent);

			// After recreation the fragment manager restores MainFrag itself, so it is added only
			// when absent. Otherwise a second copy would stack in mycontent.
			if (frag == null) {
				frag = MainFrag.newInstance();
				mgr.beginTransaction().add(R.id.mycontent, frag).commit();
			}

			// The singleton exists once this returns, so the background call in InitTask gets this
			// same instance.
			PrefsHelper.getInstance(this);

			new InitTask().execute(this);
		} else {

			// Shared content: resolve the file path of each shared content URI
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
					String scheme = uri.getScheme();
					if (scheme.equals("content")) {
						readFilePath(uri);
					}

				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					ArrayList<Parcelable> list = extras
							.getParcelableArrayList(Intent.EXTRA_STREAM);
					for (Parcelable pa : list) {
						Uri uri = (Uri) pa;
						String scheme = uri.getScheme();
						if (scheme.equals("content")) {
							readFilePath(uri);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the file path of a shared content URI. A provider may give no cursor, no row or no file
	 * path column.
	 */
	private void readFilePath(Uri uri) {
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		if (c != null) {
			try {
				int col = c.getColumnIndex(MediaStore.Images.Media.DATA);
				if (c.moveToFirst() && col != -1)
					c.getString(col);
			} finally {
				c.close();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Touches PrefsHelper off the main thread. It then decides, on the main thread, whether to
	 * show the changelog.
	 */
	class InitTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {
			Context ctxt = params[0];
			PrefsHelper.getInstance(ctxt);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so the dialog can be shown here. A screen already
			// destroyed leaves the changelog to the task of the screen that replaced it.
			if (getSupportFragmentManager().isDestroyed())
				return;
			PrefsHelper helper = PrefsHelper.getInstance(MainActivity.this);

			String version = Utils.version(MainActivity.this);

			boolean showlog = helper.showlog(version);

			if (showlog) {
				ChangelogDialogFrag d = ChangelogDialogFrag.newInstance();
				// Allowing state loss, as the screen may be stopped by now; it shows on return.
				getSupportFragmentManager().beginTransaction().add(d, null).commitAllowingStateLoss();
			}
		}

	}

}
