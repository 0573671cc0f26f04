/*
 * Opens the app the way the launcher would and prints the title, the desc of each account row the
 * list shows and the title of any dialog that is up. It asserts nothing: its output is there to be
 * read.
 */
package tw.mivetra.xgallery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.mivetra.xgallery.db.Gallery3User;

/**
 * The host's part of a start: launches MainActivity as the launcher would (ACTION_MAIN), lets it
 * settle, and prints what the screen shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity a = c.get();
		// Fifty rounds of idling the main looper with a 20 ms pause, about a second, give
		// background loads time to post their results.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("Title: " + a.getTitle());
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The footer rows are left out so that only account rows are read.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// Each item is read as a Cursor on that row and turned into a Gallery3User.
			System.out.println("Account: " + new Gallery3User((Cursor) list.getAdapter().getItem(i)).desc);
		}
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// A DialogFragment that is not showing as a dialog has a null dialog and is skipped.
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
				// The title view is looked up by the framework's own alertTitle id.
				int id = Resources.getSystem().getIdentifier("alertTitle", "id", "android");
				TextView title = (TextView) ((DialogFragment) f).getDialog().findViewById(id);
				System.out.println("Dialog: " + title.getText());
			}
		}
	}
}
