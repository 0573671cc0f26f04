/*
 * Tests the file picker, uploads and downloads against a local Gallery3 stub, going through the
 * screens a user would: launch, open the account, pick files or a folder, then run the started
 * service by hand. Each test starts with reset singletons, a stub with one saved account, and a
 * fixed set of files in the DCIM folder. A service is built from the intent its activity started.
 * It is destroyed once its worker's stop request shows up as a further started service.
 */
package tw.mivetra.xgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.xgallery.TestSupport.*;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import gallery3.Gallery3Stub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import tw.mivetra.xgallery.filemanager.FileManagerActivity;
import tw.mivetra.xgallery.service.DownloadService;
import tw.mivetra.xgallery.service.UploadService;

/** Jobs 11, 12 and 15: the file picker, uploads and downloads. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * A fresh stub for each test. The tests read and change its items list.
	 */
	private Gallery3Stub g;
	private File dcim;

	@Before
	public void setUp() throws Exception {
		// Runs before account(g), so the account row goes into a new database helper.
		resetSingletons();
		g = stub();
		account(g);
		dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		new File(dcim, "Camera").mkdirs();
		new File(dcim, "album").mkdirs();
		// Two folders and three images of distinct sizes, so a thumbnail's width tells which file
		// it shows. notes.txt is left out of the listing, which makes five entries.
		Files.write(new File(dcim, "B.jpg").toPath(), png(4, 4));
		Files.write(new File(dcim, "a.png").toPath(), png(2, 2));
		Files.write(new File(dcim, "zed.png").toPath(), png(3, 3));
		Files.write(new File(dcim, "notes.txt").toPath(), new byte[] {1});
		// The only entry of the Camera folder.
		Files.write(new File(dcim, "Camera/c.png").toPath(), png(5, 5));
	}

	@After
	public void tearDown() {
		g.stop();
	}

	/**
	 * Builds every row's view to read its file name, in adapter order.
	 */
	private static List<String> names(FileManagerActivity p) {
		ListView list = (ListView) p.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.filename)).getText().toString());
		}
		return names;
	}

	/**
	 * Waits for the expected count, because the listing fills in from the background.
	 */
	private static FileManagerActivity picker(Activity from, int expected) throws InterruptedException {
		FileManagerActivity p = started(from, FileManagerActivity.class);
		waitFor("the listing", () -> names(p).size() == expected);
		return p;
	}

	private static void tap(FileManagerActivity p, int position) {
		((ListView) p.findViewById(android.R.id.list)).performItemClick(null, position, 0);
	}

	/** Runs a service the way the system would for its start intent. */
	private static <T extends Service> ServiceController<T> runService(Activity a, Class<T> c) {
		// Taking the start intent here means a later peek sees only newer start requests, such as
		// the worker's stop request.
		Intent i = shadowOf(a).getNextStartedService();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildService(c, i).create().startCommand(0, 1);
	}

	/** Stops a service once its worker has asked to, and gives the title of its closing notice. */
	private static String finish(Activity a, ServiceController<?> s, int notiId) throws InterruptedException {
		// The worker asks to stop by starting its service again, and finish() waits for that
		// intent.
		waitFor("the worker's stop request", () -> shadowOf(a).peekNextStartedService() != null);
		s.destroy();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// The closing notice's ticker text carries the outcome.
		return shadowOf(nm).getNotification(notiId).tickerText.toString();
	}

	@Test
	public void pickerListsFoldersFirstIgnoringCaseWalksFoldersAndCancelReturnsNothing() throws Exception {
		GridAlbumActivity a = openAccount(launch());
		shadowOf(a).clickMenuItem(R.id.menu_upload);
		FileManagerActivity p = picker(a, 5);
		// Folders come before files, and case is ignored: album before Camera, a.png before B.jpg
		// before zed.png.
		assertEquals(List.of("album", "Camera", "a.png", "B.jpg", "zed.png"), names(p));
		ListView list = (ListView) p.findViewById(android.R.id.list);
		ImageView row = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.filetype);
		// Position 2 is a.png, which is 2 by 2, so a bitmap 2 wide is its own thumbnail.
		waitFor("a.png's thumbnail", () -> row.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth() == 2);

		Button upload = (Button) p.findViewById(R.id.btn_upload);
		// Upload stays disabled until at least one file is selected.
		assertFalse(upload.isEnabled());
		tap(p, 2);
		assertTrue(upload.isEnabled());

		// a new folder drops the selection with the listing, and the loader's old pool
		ExecutorService pool = (ExecutorService) get(tw.mivetra.xgallery.lazylist.ImageLoader.getInstance(p), "executorService");
		// The pool was taken before entering Camera, so the test can check that the folder change
		// shut it down.
		tap(p, 1);
		waitFor("the Camera folder", () -> names(p).equals(List.of("c.png")));
		assertFalse(upload.isEnabled());
		assertTrue(pool.isShutdown());
		// Back goes up one folder and leaves the picker open.
		p.onBackPressed();
		waitFor("the way back up", () -> names(p).size() == 5);
		assertFalse(p.isFinishing());
		p.findViewById(R.id.btn_cancel).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertNull(shadowOf(p).getResultIntent());
	}

	@Test
	public void uploadPostsEachPickedPhotoIntoTheAlbum() throws Exception {
		GridAlbumActivity a = openAccount(launch());
		shadowOf(a).clickMenuItem(R.id.menu_upload);
		// Peeking leaves the request in place, so picker() can still take it and receiveResult can
		// match it.
		Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
		FileManagerActivity p = picker(a, 5);
		tap(p, 2);
		tap(p, 3);
		Button upload = (Button) p.findViewById(R.id.btn_upload);
		// The button shows how many files are selected: a.png and B.jpg.
		assertEquals("Upload(2)", upload.getText().toString());
		upload.performClick();

		// Hands the picker's result to the album screen as the system would, which starts the
		// upload service.
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// Kept so that the same job can be run again later.
		Intent job = shadowOf(a).peekNextStartedService();
		ServiceController<UploadService> service = runService(a, UploadService.class);
		waitFor("the uploads", () -> g.items.size() == 3);
		// The first upload lands at index 2, after the stub's two existing entries, under parent
		// 1.
		Gallery3Stub.Item first = g.items.get(2);
		assertEquals("a.png", first.name);
		assertEquals("photo", first.type);
		assertEquals(1, first.parent);
		assertArrayEquals(png(2, 2), Files.readAllBytes(first.file));
		assertEquals("B.jpg", g.items.get(3).name);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(1392));

		assertEquals(a.getString(R.string.msg_uploadcompelte), finish(a, service, 1392));

		// the same job once the album is gone from the server: the closing notice tells of the failure
		shadowOf(a).getNextStartedService();
		// Takes out the entry the photos went into, so a rerun of the same job fails.
		g.items.remove(1);
		service = Robolectric.buildService(UploadService.class, job).create().startCommand(0, 1);
		assertEquals(a.getString(R.string.msg_uploadfailed), finish(a, service, 1392));
	}

	@Test
	public void downloadSavesTheSelectedItemsAndAnUnwritableFolderSaysSo() throws Exception {
		// Covers a photo, a movie, an album that yields no file, and a movie with no file on the
		// server.
		g.add(1, "photo", "sea.png", "Sea", png(6, 6));
		g.add(1, "movie", "clip.mp4", "Clip", new byte[] {7, 8, 9});
		g.add(1, "album", "trip", "Trip", null);
		g.add(1, "movie", "broken.mp4", "Broken", null);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// old.png is the only entry of the Downloads folder, so the picker shows one row.
		Files.write(new File(downloads, "old.png").toPath(), png(2, 2));
		GridAlbumActivity a = openAccount(launch());
		GridAlbumFrag f = (GridAlbumFrag) fragment(a);
		GridView grid = grid(a);
		// The long click starts the action mode, and each click after it adds to the selection.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		grid.performItemClick(null, 1, 0);
		grid.performItemClick(null, 2, 0);
		grid.performItemClick(null, 3, 0);
		((ActionMode) get(f, "mActionMode")).getMenu().performIdentifierAction(R.id.menu_download, 0);
		Intent pick = shadowOf(a).peekNextStartedActivity();
		FileManagerActivity p = picker(a, 1);
		// a tap on an image picks no folder
		tap(p, 0);
		p.findViewById(R.id.btn_upload).performClick();
		// The result is the folder on screen, not the tapped image.
		assertEquals(downloads.getAbsolutePath(), shadowOf(p).getResultIntent().getStringExtra(Const.EXTRA_DL_FILEPATH));

		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		ServiceController<DownloadService> service = runService(a, DownloadService.class);
		File clip = new File(downloads, "clip.mp4");
		// The three movie bytes show that the download wrote its file.
		waitFor("the downloads", () -> clip.length() == 3);
		assertArrayEquals(png(6, 6), Files.readAllBytes(new File(downloads, "sea.png").toPath()));
		assertFalse(new File(downloads, "trip").exists());
		// broken.mp4 has no file on the server
		assertEquals(a.getString(R.string.msg_downloadfailed), finish(a, service, 1393));
		assertFalse(new File(downloads, "broken.mp4").exists());
		// After destroy, the service's looper thread must end within five seconds.
		Thread looper = ((Looper) get(service.get(), "mServiceLooper")).getThread();
		looper.join(5000);
		assertFalse(looper.isAlive());

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		((ActionMode) get(f, "mActionMode")).getMenu().performIdentifierAction(R.id.menu_download, 0);
		// A folder that cannot be written brings a toast and starts no download.
		Intent bad = new Intent().putExtra(Const.EXTRA_DL_FILEPATH, "/nonexistent/folder");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, bad);
		assertEquals(a.getString(R.string.msg_no_permission_to_write), ShadowToast.getTextOfLatestToast());
		// only the finished worker's stop request was sent, no new job
		for (Intent i; (i = shadowOf(a).getNextStartedService()) != null;) {
			// Every intent left is a stop request.
			assertTrue(i.getBooleanExtra(Const.EXTRA_STOP_SERVICE, false));
		}
	}
}
