/*
 * Opens GalleryImageViewActivity from the top album grid on a Gallery3Stub holding an album and
 * two photos, then checks the current pager page. It covers the photo fitted to the screen width,
 * a tap hiding the action bar, the share dialog opening the photo's URL, refresh reloading, and a
 * swipe to the next photo. page() fetches the fragment for the pager's current position, and
 * waitForImage waits for both the bitmap and the hidden progress bar.
 */
package tw.mivetra.xgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.xgallery.TestSupport.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import gallery3.Gallery3Stub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTest {
	private Gallery3Stub g;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		g = stub();
		account(g);
		g.add(1, "album", "trip", "Trip", null);
		// Sea is large, so its shown bitmap demonstrates scaling to the display width.
		g.add(1, "photo", "sea.png", "Sea", png(1000, 800));
		g.add(1, "photo", "hill.png", "Hill", png(10, 10));
	}

	@After
	public void tearDown() {
		g.stop();
	}

	private static View page(GalleryImageViewActivity v) throws Exception {
		ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		// For a position it has already created, instantiateItem returns the existing fragment, so
		// this gets the shown page without adding a new one.
		return ((GalleryImageViewFrag) adapter.instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static void waitForImage(View page) throws InterruptedException {
		ImageView image = (ImageView) page.findViewById(R.id.gallery_image);
		waitFor("the photo", () -> image.getDrawable() instanceof BitmapDrawable
				&& page.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	@Test
	public void tapOnPhotoShowsItFittedSwipesTogglesTheBarSharesAndRefreshes() throws Exception {
		GridAlbumActivity a = openAccount(launch());
		// Position 1 is Sea, because the album is listed first.
		grid(a).performItemClick(null, 1, 0);
		GalleryImageViewActivity v = started(a, GalleryImageViewActivity.class);
		assertEquals("Sea", v.getTitle().toString());
		View page = page(v);
		waitForImage(page);
		ImageView image = (ImageView) page.findViewById(R.id.gallery_image);
		// decoded down to the screen's width
		assertEquals(v.getResources().getDisplayMetrics().widthPixels,
				((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Runs the main looper past the tap so that posted work can toggle the bar before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(v.getSupportActionBar().isShowing());

		shadowOf(v).clickMenuItem(R.id.menu_share);
		((ListView) findList(dialog(v).getWindow().getDecorView())).performItemClick(null, 0, 0);
		Intent open = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(g.url() + "/index.php/sea.png", open.getDataString());
		waitFor("the bar after the dialog", () -> v.getSupportActionBar().isShowing());

		shadowOf(v).clickMenuItem(R.id.menu_refresh);
		// Refresh shows the progress bar at once, and waitForImage then needs it hidden again with
		// the photo back.
		assertEquals(View.VISIBLE, page.findViewById(R.id.progress).getVisibility());
		waitForImage(page);

		((ViewPager) v.findViewById(R.id.pager)).setCurrentItem(1);
		assertEquals("Hill", v.getTitle().toString());
		waitForImage(page(v));
	}

	private static View findList(View v) {
		// A depth-first search that returns the first ListView found, or null if the tree has
		// none.
		if (v instanceof ListView) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
