package tw.mivetra.xgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import gallery3.Gallery3Stub;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import tw.mivetra.xgallery.db.DbHelper;

/** What the job tests share: fresh singletons, waiting for background work, accounts, albums. */
final class TestSupport {

	/** The app's singletons outlive a test in Robolectric's class loader: each test starts clean. */
	static void resetSingletons() throws Exception {
		Field helper = DbHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((DbHelper) helper.get(null)).close();
		}
		helper.set(null, null);
		set(PrefsHelper.class, null, "prefsHelper", null);
		for (Class<?> c : new Class<?>[] {tw.mivetra.xgallery.lazylist.ImageLoader.class,
				tw.mivetra.lazyimageloader.library.ImageLoader.class}) {
			set(c, null, "loader", null);
			set(c, null, "bInit", false);
		}
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** A private field of o, such as a fragment's running task. */
	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until cond holds, for at most 15 s. */
	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	static Gallery3Stub stub() throws Exception {
		return Gallery3Stub.start(0, "admin", "secret", null);
	}

	/** Saves an account row for the stub, as GalleryEditFrag leaves it. */
	static void account(Gallery3Stub g) {
		DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
				"INSERT INTO tbl_users (url, user, apikey, desc) VALUES (?, 'admin', ?, 'My gallery')",
				new Object[] {g.url(), g.key});
	}

	/** The launch screen once its account list has loaded. */
	static MainActivity launch() throws InterruptedException {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		waitFor("the account list", () -> list.getFooterViewsCount() == 0);
		return a;
	}

	/** Taps the first account of the launch screen and opens the album screen it starts. */
	static GridAlbumActivity openAccount(MainActivity main) throws InterruptedException {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0);
		return loaded(started(main, GridAlbumActivity.class));
	}

	/** Builds the activity that a started, as the system would. */
	static <T extends Activity> T started(Activity a, Class<T> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** A PNG image of the given size. */
	static byte[] png(int w, int h) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", bos);
		return bos.toByteArray();
	}

	static GridView grid(GridAlbumActivity a) {
		return (GridView) a.findViewById(R.id.gridview);
	}

	static Gallery3Item item(GridAlbumActivity a, int position) {
		return (Gallery3Item) grid(a).getAdapter().getItem(position);
	}

	/** Waits until the album screen's latest REST get has finished and shown its result. */
	static GridAlbumActivity loaded(GridAlbumActivity a) throws InterruptedException {
		waitFor("the album", () -> ((AsyncTask<?, ?, ?>) get(fragment(a), "mRestGetTask"))
				.getStatus() == AsyncTask.Status.FINISHED);
		return a;
	}

	static Fragment fragment(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.mycontent);
	}

	/** The dialog of the newest DialogFragment shown, once there is one. */
	static Dialog dialog(FragmentActivity a) throws InterruptedException {
		Dialog[] d = new Dialog[1];
		waitFor("a dialog", () -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
						&& ((DialogFragment) f).getDialog().isShowing()) {
					d[0] = ((DialogFragment) f).getDialog();
				}
			}
			return d[0] != null;
		});
		return d[0];
	}

	private TestSupport() {
	}
}
