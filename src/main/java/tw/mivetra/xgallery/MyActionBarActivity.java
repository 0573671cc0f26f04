/*
 * Mirrors each setTitle call, whether given text or a resource id, onto the support action bar as
 * well as the window title.
 */
package tw.mivetra.xgallery;

import android.support.v7.app.ActionBarActivity;

public class MyActionBarActivity extends ActionBarActivity {

	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
		super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		getSupportActionBar().setTitle(titleId);
		super.setTitle(titleId);
	}

}
