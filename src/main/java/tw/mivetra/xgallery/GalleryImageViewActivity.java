/*
 * Reads the account and the item list from the intent, and starts at the index of the item whose
 * id matches GALLERY3_ID. Each page gets a fragment built from the account and its item. The menu
 * actions work on the pager's current page.
 */
package tw.mivetra.xgallery;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Pages through the album's non-album items, one GalleryImageViewFrag each, opening at the tapped
 * one. The title follows the item shown.
 */
public class GalleryImageViewActivity extends MyActionBarActivity {
	private ViewPager mPager = null;
	private ImagePagerAdapter mAdapter = null;
	private ArrayList<Gallery3Item> mItems = new ArrayList<Gallery3Item>();
	private ContentValues mAccount = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		mAccount = i.getParcelableExtra(Const.GALLERY3_ACCOUNT);
		ArrayList<ContentValues> cvs = i.getParcelableArrayListExtra(Const.GALLERY3_IMAGES);
		String id = i.getStringExtra(Const.GALLERY3_ID);

		int current = 0;
		// With no matching id the first item opens; if ids repeat, the last match wins.
		for (ContentValues cv : cvs) {
			Gallery3Item item = new Gallery3Item(cv);
			if (item.getId() != null && item.getId().equals(id)) {
				current = mItems.size();
			}
			mItems.add(item);
		}

		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new ImagePagerAdapter();
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setTitle(mItems.get(position).getTitle());
			}
		});

		// The pager restores its own page after recreation.
		if (savedInstanceState == null) {
			mPager.setCurrentItem(current);
		}
		// onPageSelected does not fire for the page shown when the pager is first set up or
		// restored, so the title is set here in both cases.
		setTitle(mItems.get(mPager.getCurrentItem()).getTitle());
	}

	/**
	 * Hides the action bar when it shows, and shows it when hidden.
	 */
	public void toggle() {
		ActionBar ab = getSupportActionBar();
		if (ab.isShowing()) {
			ab.hide();
		} else {
			ab.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int position = mPager.getCurrentItem();

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.menu_share:
			ShareDialogFrag.newInstance(mItems.get(position)).show(getSupportFragmentManager(), null);
			return true;

		case R.id.menu_refresh:
			// instantiateItem hands back the page's existing fragment.
			((GalleryImageViewFrag) mAdapter.instantiateItem(mPager, position)).refresh();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * FragmentStatePagerAdapter calls getItem only when no fragment exists for a position, and
	 * keeps saved state rather than fragments for pages far from the current one.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		ImagePagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return GalleryImageViewFrag.newInstance(mAccount, mItems.get(position));
		}

		@Override
		public int getCount() {
			return mItems.size();
		}
	}
}
