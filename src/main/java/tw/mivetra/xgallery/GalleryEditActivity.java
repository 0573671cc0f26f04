/*
 * Hosts a GalleryEditFrag in a content frame. The fragment is built from the ContentValues that
 * the launching intent carries under GALLERY3_ACCOUNT, and the activity closes when the up button
 * is pressed.
 */
package tw.mivetra.xgallery;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

public class GalleryEditActivity extends MyActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contentframe);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager mgr = getSupportFragmentManager();
		Fragment frag = mgr.findFragmentById(R.id.mycontent);
		// After a configuration change the fragment manager restores the earlier fragment, so
		// adding one only when the frame is empty avoids stacking a second copy.
		if (frag == null) {
		  ContentValues cv = getIntent().getParcelableExtra(Const.GALLERY3_ACCOUNT);
			frag = GalleryEditFrag.newInstance(cv);
			mgr.beginTransaction().add(R.id.mycontent, frag).commit();
		}
	}

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    // Other items go to the superclass so its own handling still applies.
    return super.onOptionsItemSelected(item);
  }

}
