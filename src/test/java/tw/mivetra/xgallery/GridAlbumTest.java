/*
 * Drives GridAlbumActivity under Robolectric against a Gallery3Stub server that setUp fills with a
 * photo, a movie with data, an album holding one photo, and a movie with no data, all under item
 * 1. The tests reach the grid through its adapter and listeners, start edits through the
 * contextual action mode, and poll with waitFor while work runs in the background. They then check
 * both the grid and the stub's items map. Each test gets fresh singletons and its own server,
 * which tearDown stops.
 */
package tw.mivetra.xgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.xgallery.TestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import gallery3.Gallery3Stub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 10 and 14: the album grid against the Gallery3 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GridAlbumTest {
	private Gallery3Stub g;
	private Gallery3Stub.Item sea, clip, trip, broken;
	private GridAlbumActivity a;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		g = stub();
		account(g);
		// The order of insertion fixes the grid positions the tests use: 0 Sea, 1 Clip, 2 Trip, 3
		// Broken.
		sea = g.add(1, "photo", "sea.png", "Sea", png(64, 48));
		clip = g.add(1, "movie", "clip.mp4", "Clip", new byte[] {1, 2, 3});
		trip = g.add(1, "album", "trip", "Trip", null);
		broken = g.add(1, "movie", "broken.mp4", "Broken", null);
		// Hill sits inside Trip, so the top grid counts 4 and Hill appears only in Trip's own
		// grid.
		g.add(trip.id, "photo", "hill.png", "Hill", png(8, 8));
		a = openAccount(launch());
	}

	@After
	public void tearDown() {
		g.stop();
	}

	private boolean toasted(int resId) {
		// Only the latest toast is compared, so an earlier toast with the same text does not
		// count.
		return a.getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Long-presses the first position, taps the others, then picks the action mode's item. */
	private void act(int menuId, int... positions) throws Exception {
		GridView grid = grid(a);
		// The long press starts the action mode, and the menu item is then fired on the menu of
		// the mode held in the fragment's mActionMode field.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, positions[0], 0);
		for (int i = 1; i < positions.length; i++) {
			grid.performItemClick(null, positions[i], 0);
		}
		((ActionMode) get(fragment(a), "mActionMode")).getMenu().performIdentifierAction(menuId, 0);
	}

	private Dialog enter(String text) throws InterruptedException {
		Dialog d = dialog(a);
		((EditText) d.findViewById(R.id.name)).setText(text);
		// The dialog is returned so that callers can wait for it to close when the input is
		// dropped without a message.
		d.findViewById(R.id.btn_ok).performClick();
		return d;
	}

	@Test
	public void browseShowsTitlesBadgeAndThumbnailsAndRefreshReloads() throws Exception {
		GridView grid = grid(a);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Sea", item(a, 0).getTitle());
		assertEquals("Trip", item(a, 2).getTitle());
		// Only the movie's row shows video_indicator; a null convertView makes getView build a new
		// row each time.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.video_indicator).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.video_indicator).getVisibility());
		// the thumbnail needs the account's key, which the loader's hook adds
		ImageView thumb = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.gridimage);
		// Thumbnails arrive in the background, so the test polls instead of asserting at once.
		waitFor("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable);

		g.add(1, "photo", "new.png", "New", png(8, 8));
		// The photo added on the server appears only after refresh reloads the grid, which takes
		// the count from 4 to 5.
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		loaded(a);
		assertEquals(5, grid.getAdapter().getCount());
	}

	@Test
	public void tapOnAlbumOpensItsGridAndAMissingAlbumSaysNotFound() throws Exception {
		grid(a).performItemClick(null, 2, 0);
		GridAlbumActivity sub = loaded(started(a, GridAlbumActivity.class));
		assertEquals(1, grid(sub).getAdapter().getCount());
		assertEquals("Hill", item(sub, 0).getTitle());

		// Trip is gone from the server while the top grid still lists it, so tapping it opens an
		// empty grid and toasts msg_not_found.
		g.items.remove(trip.id);
		grid(a).performItemClick(null, 2, 0);
		sub = loaded(started(a, GridAlbumActivity.class));
		assertEquals(0, grid(sub).getAdapter().getCount());
		assertTrue(toasted(R.string.msg_not_found));
	}

	@Test
	public void createAlbumAddsItFirstAndABlankNameCreatesNothing() throws Exception {
		shadowOf(a).clickMenuItem(R.id.menu_add);
		enter("Summer");
		waitFor("the new album", () -> "Summer".equals(item(a, 0).getTitle()));
		assertEquals("album", item(a, 0).getType());
		assertTrue(g.items.values().stream().anyMatch(i -> i.title.equals("Summer") && i.parent == 1));

		// A blank name must add nothing to the server or to the grid, which keeps Summer plus the
		// original four, 5 in all.
		int count = g.items.size();
		shadowOf(a).clickMenuItem(R.id.menu_add);
		Dialog d = enter("   ");
		waitFor("the dialog to close", () -> !d.isShowing());
		assertEquals(count, g.items.size());
		assertEquals(5, grid(a).getAdapter().getCount());

		// the server refuses: the album is gone
		g.items.remove(1);
		// With item 1 gone the create fails, and the grid keeps its 5 entries instead of showing
		// Winter.
		shadowOf(a).clickMenuItem(R.id.menu_add);
		enter("Winter");
		waitFor("the failure toast", () -> toasted(R.string.msg_create_album_fail));
		assertEquals(5, grid(a).getAdapter().getCount());
	}

	@Test
	public void renameChangesTheTitleAndAFailureToasts() throws Exception {
		act(R.id.menu_edit, 0);
		// The rename dialog opens filled with the current title.
		assertEquals("Sea", ((EditText) dialog(a).findViewById(R.id.name)).getText().toString());
		enter("Ocean");
		waitFor("the new title", () -> "Ocean".equals(item(a, 0).getTitle()));
		// The stub's own record changed, so the rename reached the server and not just the grid.
		assertEquals("Ocean", sea.title);

		// Clip is deleted on the server while it still sits at position 1, so the rename fails and
		// the old title stays.
		g.items.remove(clip.id);
		act(R.id.menu_edit, 1);
		enter("Film");
		waitFor("the failure toast", () -> toasted(R.string.msg_not_found));
		assertEquals("Clip", item(a, 1).getTitle());
	}

	@Test
	public void deleteRemovesTheSelectedItemsAfterOk() throws Exception {
		// Selects Sea and Clip; once they are deleted, 4 minus 2 leaves 2 items, with Trip first.
		act(R.id.menu_delete, 0, 1);
		((AlertDialog) dialog(a)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the items to go", () -> grid(a).getAdapter().getCount() == 2);
		assertFalse(g.items.containsKey(sea.id));
		assertFalse(g.items.containsKey(clip.id));
		assertEquals("Trip", item(a, 0).getTitle());
	}

	@Test
	public void shareSendsTheWebUrlsOfTheSelection() throws Exception {
		String seaUrl = item(a, 0).getWebURL();
		String tripUrl = item(a, 2).getWebURL();
		act(R.id.menu_share, 0, 2);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The web URLs are joined in selection order, each followed by a newline, the last one
		// included.
		assertEquals(seaUrl + "\n" + tripUrl + "\n", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tapOnMoviePlaysItsPublicFileOrSaysItCant() throws Exception {
		String url = item(a, 1).getPublicFile();
		// Registering a handler for the exact VIEW intent on the movie's public file lets the tap
		// start a player. Broken was added with no data, and its tap must toast
		// msg_can_not_play_video and start nothing.
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "player";
		player.activityInfo.name = "Player";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), player);

		grid(a).performItemClick(null, 1, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(url, play.getDataString());
		assertTrue(url.endsWith("/var/albums/clip.mp4"));

		grid(a).performItemClick(null, 3, 0);
		assertTrue(toasted(R.string.msg_can_not_play_video));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
