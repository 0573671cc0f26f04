package tw.mivetra.xgallery;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

public class GridAlbumActivity extends MyActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contentframe);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager mgr = getSupportFragmentManager();
		Fragment frag = mgr.findFragmentById(R.id.mycontent);
		Intent i = getIntent();
		// The title is not restored with the fragment, so it is set on every creation.
		setTitle(i.getStringExtra(Const.GALLERY3_TITLE));
		// Built only on first creation; after recreation the fragment manager restores the
		// existing fragment, so its extras are not read again.
		if (frag == null) {
			ContentValues cv = i.getParcelableExtra(Const.GALLERY3_ACCOUNT);
			String id = i.getStringExtra(Const.GALLERY3_ID);

			frag = GridAlbumFrag.newInstance(cv, id);
			mgr.beginTransaction().add(R.id.mycontent, frag).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up in the action bar just finishes, returning to the activity that started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
