/*
 * Serves one PNG from a local HttpServer and pushes it through both the app's ImageLoader and the
 * lazyimageloader library's ImageLoader, checking the connection hook, reuse from memory,
 * rebinding of views, cleanup after a broken download, and MemoryCache eviction. Three handlers
 * share the server. /slow.png waits on a latch that the test releases, /cut.png sends half its
 * body and then stalls, and every other path records the X-Hook header and sends the whole image.
 * JUnit makes a new instance for each test, so the latches and the hooked list start fresh every
 * time.
 */
package tw.mivetra.xgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.xgallery.TestSupport.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tw.mivetra.lazyimageloader.library.DiskCache;
import tw.mivetra.lazyimageloader.library.ImageLoaderOptions;
import tw.mivetra.lazyimageloader.library.MemoryCache;
import tw.mivetra.xgallery.lazylist.ImageLoader;

/** Job 17 and the app's copy of the image loader: a served image through both caches. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	private HttpServer server;
	/**
	 * One entry per request on the catch-all path, so its size counts the downloads that actually
	 * reached the network.
	 */
	private final List<String> hooked = new ArrayList<>();
	private String url;
	private final CountDownLatch slow = new CountDownLatch(1);
	private final CountDownLatch cutSent = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		byte[] png = png(60, 40);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.png", ex -> {
			try {
				// Holds the response until the test counts down, so the views are still waiting
				// when they are rebound.
				slow.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.createContext("/cut.png", ex -> {
			// Announces the full length but writes only half, then stalls for 2 s, far longer than
			// the 200 ms read timeout the test sets.
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png, 0, png.length / 2);
			ex.getResponseBody().flush();
			cutSent.countDown();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			ex.close();
		});
		server.createContext("/", ex -> {
			// String.valueOf turns a missing header into the text null, so a request made without
			// the hook is still counted.
			hooked.add(String.valueOf(ex.getRequestHeaders().getFirst("X-Hook")));
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void waitForBitmap(ImageView iv) throws InterruptedException {
		waitFor("the image", () -> iv.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void appLoaderShowsTheImageWithTheHookAndThenFromTheCache() throws Exception {
		launch();
		ImageLoader loader = ImageLoader.getInstance(RuntimeEnvironment.getApplication());
		// Set before the first display so that the download carries X-Hook.
		loader.getDefaultOptions().onPostCfgHttpConn = conn -> conn.addRequestProperty("X-Hook", "on");
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		loader.displayImage(url, first);
		waitForBitmap(first);
		assertEquals(List.of("on"), hooked);

		ImageView second = new ImageView(RuntimeEnvironment.getApplication());
		// The second view gets its bitmap at once from memory, and the server still saw only one
		// request.
		loader.displayImage(url, second);
		assertTrue(second.getDrawable() instanceof BitmapDrawable);
		assertEquals(1, hooked.size());
	}

	@Test
	public void libraryLoaderShowsAServedImage() throws Exception {
		tw.mivetra.lazyimageloader.library.ImageLoader loader =
				tw.mivetra.lazyimageloader.library.ImageLoader.getInstance(RuntimeEnvironment.getApplication());
		loader.initConfig(ImageLoaderOptions.getDefaultOptions());
		ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
		loader.displayImage(url, iv);
		waitForBitmap(iv);
		// The 60-pixel-wide served image comes back 48 pixels wide under the library's default
		// options.
		assertEquals(48, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		assertEquals(1, hooked.size());
	}

	@Test
	public void appLoaderDoesNothingBeforeInitConfig() {
		ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
		// No launch runs first here, and displayImage must leave the view empty.
		ImageLoader.getInstance(RuntimeEnvironment.getApplication()).displayImage(url, iv,
				tw.mivetra.xgallery.lazylist.ImageLoaderOptions.getDefaultOptions());
		assertNull(iv.getDrawable());
	}

	@Test
	public void libraryLoaderKeepsAViewsNewestUrlAndDropsBrokenDownloads() throws Exception {
		tw.mivetra.lazyimageloader.library.ImageLoader loader =
				tw.mivetra.lazyimageloader.library.ImageLoader.getInstance(RuntimeEnvironment.getApplication());
		loader.initConfig(ImageLoaderOptions.getDefaultOptions());
		ImageView cached = new ImageView(RuntimeEnvironment.getApplication());
		loader.displayImage(url, cached);
		waitForBitmap(cached);

		// views wait on a slow image, then one is rebound to a cached URL and one to none
		String slowUrl = url.replace("photo", "slow");
		ImageView keeper = new ImageView(RuntimeEnvironment.getApplication());
		ImageView rebound = new ImageView(RuntimeEnvironment.getApplication());
		ImageView cleared = new ImageView(RuntimeEnvironment.getApplication());
		loader.displayImage(slowUrl, keeper);
		loader.displayImage(slowUrl, rebound);
		loader.displayImage(slowUrl, cleared);
		// Rebinding to the cached URL shows its bitmap at once; the slow download finishing later
		// must not replace it, and the null URL must leave cleared empty.
		loader.displayImage(url, rebound);
		loader.displayImage(null, cleared);
		Bitmap shown = ((BitmapDrawable) rebound.getDrawable()).getBitmap();
		slow.countDown();
		waitForBitmap(keeper);
		// Leaves time for the slow download to finish for the other two views, then runs the
		// queued main-thread posts before they are checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, ((BitmapDrawable) rebound.getDrawable()).getBitmap());
		assertNull(cleared.getDrawable());

		// a download that stalls past the read timeout leaves no cache file behind
		String cutUrl = url.replace("photo", "cut");
		loader.getDefaultOptions().onPostCfgHttpConn = conn -> conn.setReadTimeout(200);
		loader.displayImage(cutUrl, new ImageView(RuntimeEnvironment.getApplication()));
		assertTrue(cutSent.await(15, TimeUnit.SECONDS));
		// Leaves time for the failed read to be handled before checking that no partial cache file
		// is left.
		Thread.sleep(1000);
		assertFalse(new DiskCache(RuntimeEnvironment.getApplication()).getDiskCache(cutUrl, loader.getDefaultOptions()).exists());
	}

	@Test
	public void memoryCacheEvictsTheOldestWithoutRecyclingIt() {
		MemoryCache cache = new MemoryCache();
		cache.clear();
		Bitmap first = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// The limit is ten rows of a 10 by 10 bitmap, which is exactly one bitmap (400 bytes at 40
		// bytes per row for ARGB_8888), so putting the second must evict the first.
		cache.setLimit(first.getRowBytes() * 10);
		cache.put("first", first);
		cache.put("second", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		assertNull(cache.get("first"));
		// Eviction drops the entry but leaves the bitmap unrecycled.
		assertFalse(first.isRecycled());
	}
}
