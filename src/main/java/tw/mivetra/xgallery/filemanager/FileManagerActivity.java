/*
 * Hosts the file picker fragment and forwards the back key to it. On first creation it reads the
 * folder-choice flag and album name from the launching intent, then adds a fragment built from
 * them. After recreation the fragment manager already holds a fragment, so none is added.
 */
package tw.mivetra.xgallery.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import tw.mivetra.xgallery.Const;
import tw.mivetra.xgallery.MyActionBarActivity;
import tw.mivetra.xgallery.R;

public class FileManagerActivity extends MyActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this stays between
		// super.onCreate and the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.contentframe);

		FragmentManager mgr = getSupportFragmentManager();
		Fragment frag = mgr.findFragmentById(R.id.mycontent);
		if (frag == null) {
			Intent i = getIntent();
			boolean chooseDir = i.getBooleanExtra(Const.GALLERY3_SELECTED_DIR, false);
			String albumname = i.getStringExtra(Const.GALLERY3_ALBUMNAME);

			FileManagerDialogFrag f = FileManagerDialogFrag.newInstance(albumname, chooseDir);
			mgr.beginTransaction().add(R.id.mycontent, f).commit();

		}

	}

	@Override
	public void onBackPressed() {
		boolean ret = false;

		// The cast assumes the only fragment ever placed in mycontent is the one added in
		// onCreate.
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.mycontent);
		if (frag != null) {
			FileManagerDialogFrag f = (FileManagerDialogFrag) frag;
			// upDir returns true when it moved to a parent folder; only when it did not does back
			// fall through to the default handling.
			ret = f.upDir();

		}

		if (!ret) {
			super.onBackPressed();
		}
	}

}
