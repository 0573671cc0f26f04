package tw.mivetra.xgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.mivetra.xgallery.TestSupport.*;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tw.mivetra.lazyimageloader.library.ImageLoaderOptions;
import tw.mivetra.xgallery.lazylist.ImageLoader;

/** Job 17 and the app's copy of the image loader: a served image through both caches. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	private HttpServer server;
	private final List<String> hooked = new ArrayList<>();
	private String url;

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		byte[] png = png(60, 40);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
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
		loader.getDefaultOptions().onPostCfgHttpConn = conn -> conn.addRequestProperty("X-Hook", "on");
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		loader.displayImage(url, first);
		waitForBitmap(first);
		assertEquals(List.of("on"), hooked);

		ImageView second = new ImageView(RuntimeEnvironment.getApplication());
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
		assertEquals(48, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		assertEquals(1, hooked.size());
	}
}
