/*
 * Drives MainActivity and GalleryEditActivity under Robolectric against a Gallery3Stub, covering
 * the launch screen and changelog, adding, editing and deleting accounts in tbl_users, basic auth
 * saved per URL, and the paths of images shared to the app. rows() reads the table directly, so
 * the tests check what was stored and not only what the list shows. tearDown stops the server and
 * clears the default Authenticator, which the basic-auth test leaves installed. Media is a content
 * provider registered under media.test that answers path queries and records every URI it is asked
 * for.
 */
package tw.mivetra.xgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.xgallery.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Authenticator;
import java.util.ArrayList;
import java.util.List;

import gallery3.Gallery3Stub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import tw.mivetra.xgallery.db.DbHelper;

/** Jobs 1 to 4, 16 and 18: the launch screen and its accounts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Gallery3Stub g;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		g = stub();
	}

	@After
	public void tearDown() {
		g.stop();
		Authenticator.setDefault(null);
	}

	private static List<String> rows() {
		List<String> rows = new ArrayList<>();
		// Reads every stored account as url, user, apikey and desc joined by spaces, straight from
		// the database.
		Cursor c = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT url, user, apikey, desc FROM tbl_users", null);
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
		}
		c.close();
		return rows;
	}

	private static int listed(MainActivity main) {
		return ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	/** Runs the main looper for half a second, for work that must not show anything. */
	private static void settle() throws InterruptedException {
		// Polls until half a second has passed, so pending main-thread work gets to run without
		// waiting on any condition.
		long end = System.currentTimeMillis() + 500;
		waitFor("nothing", () -> System.currentTimeMillis() > end);
	}

	/** Fills the account form and taps OK. */
	private static void submit(GalleryEditActivity e, String... fields) {
		// The fields map in order to url, desc, user, pass, basic-auth user and basic-auth pass;
		// any fields not given keep their current text.
		int[] ids = {R.id.edit_url, R.id.edit_desc, R.id.edit_user, R.id.edit_pass, R.id.edit_auser, R.id.edit_apass};
		for (int i = 0; i < fields.length; i++) {
			((EditText) e.findViewById(ids[i])).setText(fields[i]);
		}
		e.findViewById(R.id.btn_ok).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks an item of the first row's context menu, as a long press and a choice would. */
	private static void contextItem(MainActivity main, int id) {
		// The overriding item supplies menu info for position 0, as a long press on the first row
		// would.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
	}

	@Test
	public void launchListsAccountsAndShowsTheChangelogOncePerVersion() throws Exception {
		account(g);
		MainActivity a = launch();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		assertEquals(1, listed(a));
		// The row shows the account's description.
		assertEquals("My gallery", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.main_row)).getText());
		AlertDialog changelog = (AlertDialog) dialog(a);
		assertEquals("Changelog", shadowOf(changelog).getTitle());
		// Launching also sets the app image loader's default scaleType to 2.
		assertEquals(2, tw.mivetra.xgallery.lazylist.ImageLoader.getInstance(a).getDefaultOptions().scaleType);

		// A second launch at the same version must not show the changelog; showlog returns true
		// only the first time it sees a version.
		MainActivity again = launch();
		settle();
		assertTrue(again.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ChangelogDialogFrag));
		// a new version shows it once more
		assertTrue(PrefsHelper.getInstance(a).showlog("2.0"));
		assertFalse(PrefsHelper.getInstance(a).showlog("2.0"));
	}

	@Test
	public void addAccountLogsInAndSavesTheKeyAndMistakesSaveNothing() throws Exception {
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		Intent form = shadowOf(main).peekNextStartedActivityForResult().intent;
		GalleryEditActivity e = started(main, GalleryEditActivity.class);

		// With an empty password the toast comes at once; with a wrong one the server refuses, the
		// form stays open, and nothing is stored.
		submit(e, g.url(), "My gallery", "admin", "");
		assertEquals(e.getString(R.string.msg_required_fields), toast());
		submit(e, g.url(), "My gallery", "admin", "wrong");
		waitFor("the refusal", () -> e.getString(R.string.msg_login_failed).equals(toast()));
		assertFalse(e.isFinishing());
		assertEquals(0, rows().size());

		submit(e, g.url(), "My gallery", "admin", "secret");
		waitFor("the form to close", e::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		waitFor("the row", () -> rows().size() == 1);
		// The stored row holds the stub's API key, not the password.
		assertEquals(g.url() + " admin " + g.key + " My gallery", rows().get(0));

		// Hands the form's OK result back to the launch screen, which must reload its list.
		shadowOf(main).receiveResult(form, Activity.RESULT_OK, null);
		waitFor("the list to reload", () -> listed(main) == 1);
	}

	@Test
	public void editFillsTheFormAndUpdatesTheRow() throws Exception {
		account(g);
		MainActivity main = launch();
		contextItem(main, R.id.menu_edit);
		GalleryEditActivity e = started(main, GalleryEditActivity.class);
		assertEquals(g.url(), ((EditText) e.findViewById(R.id.edit_url)).getText().toString());
		assertEquals("admin", ((EditText) e.findViewById(R.id.edit_user)).getText().toString());
		assertEquals("My gallery", ((EditText) e.findViewById(R.id.edit_desc)).getText().toString());

		submit(e, g.url(), "Holidays", "admin", "secret");
		// Editing updates the existing row instead of adding a second one.
		waitFor("the update", () -> rows().get(0).endsWith(" Holidays"));
		assertEquals(1, rows().size());
	}

	@Test
	public void deleteRemovesTheRowAfterOk() throws Exception {
		account(g);
		MainActivity main = launch();
		contextItem(main, R.id.menu_delete);
		((AlertDialog) dialog(main)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both the table and the list must end up empty.
		waitFor("the row to go", () -> rows().isEmpty() && listed(main) == 0);
	}

	@Test
	public void basicAuthIsSavedPerUrlAndAnsweredWhenTheAlbumOpens() throws Exception {
		g.stop();
		// The server is restarted so that it also expects the basic-auth pair the form fills in.
		g = Gallery3Stub.start(0, "admin", "secret", "web:pw");
		g.add(1, "album", "a", "A", null);
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		GalleryEditActivity e = started(main, GalleryEditActivity.class);
		submit(e, g.url(), "Private", "admin", "secret", "web", "pw");
		waitFor("the row", () -> rows().size() == 1);
		assertEquals("web", PrefsHelper.getInstance(e).basic_auth_user(g.url()));
		assertEquals("pw", PrefsHelper.getInstance(e).basic_auth_pass(g.url()));

		// as after a restart: the album screen hands the saved pair on
		Authenticator.setDefault(null);
		// Opening the account must install an Authenticator again and load album A.
		GridAlbumActivity album = openAccount(launch());
		assertNotNull(Authenticator.getDefault());
		assertEquals("A", item(album, 0).getTitle());
	}

	/** Answers the shared images' path queries, and records them. */
	public static class Media extends ContentProvider {
		/**
		 * Static so that the test can read the queries the activity made; each test clears it
		 * before use.
		 */
		static final List<Uri> asked = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			asked.add(uri);
			// Paths starting with /nopath get a cursor with only _id and no row, as a provider
			// without a file path would return.
			if (uri.getPath().startsWith("/nopath")) {
				return new MatrixCursor(new String[] {"_id"});
			}
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// Every other URI resolves to its own path under /sdcard/DCIM in the DATA column.
			c.addRow(new Object[] {"/sdcard/DCIM" + uri.getPath()});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void sharedImagesHaveTheirPathsResolved() {
		Robolectric.setupContentProvider(Media.class, "media.test");
		Media.asked.clear();
		ArrayList<Uri> uris = new ArrayList<>();
		uris.add(Uri.parse("content://media.test/a.png"));
		uris.add(Uri.parse("content://media.test/b.png"));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// SEND_MULTIPLE queries each URI once, in order.
		Robolectric.buildActivity(MainActivity.class, send).setup();
		assertEquals(uris, Media.asked);

		Intent one = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
		Robolectric.buildActivity(MainActivity.class, one).setup();
		// A single SEND adds one more query, making 3.
		assertEquals(3, Media.asked.size());

		// a provider with no file path column and no row
		uris.add(Uri.parse("content://media.test/nopath.png"));
		Robolectric.buildActivity(MainActivity.class, send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup();
		Robolectric.buildActivity(MainActivity.class, one.putExtra(Intent.EXTRA_STREAM, uris.get(2))).setup();
		// The second round queries three URIs plus one single, so 3 + 3 + 1 = 7, even though the
		// single share and the last multiple entry hit the nopath case.
		assertEquals(7, Media.asked.size());
	}
}
