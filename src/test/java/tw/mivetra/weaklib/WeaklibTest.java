/*
 * Runs HttpConnection against a local HttpServer to check that headers, form data and cookies
 * arrive, that error statuses come back as responses, and how the two redirect switches behave. It
 * also checks NetHelper.getEncodeURL and the Utils password round trip. setUp starts a fresh
 * server before each test and tearDown stops it, so no server state carries from one test to the
 * next.
 */
package tw.mivetra.weaklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tw.mivetra.weaklib.net.Connection.Response;
import tw.mivetra.weaklib.net.HttpConnection;
import tw.mivetra.weaklib.net.NetHelper;

/** The rules the app's REST calls and stored passwords rest on. */
@RunWith(RobolectricTestRunner.class)
public class WeaklibTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 has the system pick a free port, so no fixed port is needed; base is built from
		// the chosen port once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			// Echoes the method, X-Key, Content-Type and raw body, joined by spaces, so one string
			// assertion covers everything the client sent; a missing header prints as null.
			String body = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Key") + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			// This cookie is what res.cookie("sid") must read back as 42.
			ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.createContext("/missing", ex -> {
			byte[] out = "\"Not Found\"".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(404, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", "/echo");
			// A length of -1 means no body; the Location is relative, so the client must resolve
			// it against base to land on /echo.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void headersAndFormDataReachTheServerAndErrorsComeBackAsResponses() throws Exception {
		Response res = HttpConnection.newInstance(base + "/echo").header("X-Key", "k1").data("title", "Été à")
				.data("a&b", "c=d").post();
		assertEquals(200, res.statusCode());
		// É is C3 89 in UTF-8 and becomes %C3%89, the space becomes +, and the & and = inside the
		// second pair are escaped as %26 and %3D so they do not split the fields.
		assertEquals("POST k1 application/x-www-form-urlencoded; charset=UTF-8 title=%C3%89t%C3%A9+%C3%A0&a%26b=c%3Dd",
				res.body());
		assertEquals("42", res.cookie("sid"));

		Response missing = HttpConnection.newInstance(base + "/missing").get();
		assertEquals(404, missing.statusCode());
		assertEquals("\"Not Found\"", missing.body());
	}

	@Test
	public void redirectsAreFollowedByTheClassOrNotAtAll() throws Exception {
		// Even with nativeFollowRedirects(false) the 302 ends in a 200, and url() reports the
		// final address rather than /moved.
		Response followed = HttpConnection.newInstance(base + "/moved").nativeFollowRedirects(false).get();
		assertEquals(200, followed.statusCode());
		assertEquals(base + "/echo", followed.url().toString());

		// followRedirects(false) turns following off entirely, so the 302 itself is returned.
		Response kept = HttpConnection.newInstance(base + "/moved").followRedirects(false).get();
		assertEquals(302, kept.statusCode());
	}

	@Test
	public void urlsAreEncodedOnlyWhereNeeded() {
		// The space becomes %20 and ü its UTF-8 escape, while the scheme and the slashes stay as
		// they are.
		assertEquals("http://h/a%20b/%C3%BC.jpg", NetHelper.getEncodeURL("http://h/a b/ü.jpg"));
		// Query characters and an existing %20 must pass through unchanged; encoding them again
		// would turn %20 into %2520.
		String valid = "http://h:8080/index.php/rest/tree/1?depth=1&fields=id,title&x=%20";
		assertEquals(valid, NetHelper.getEncodeURL(valid));
	}

	@Test
	public void storedPasswordsRoundTripOnlyWithTheirKey() {
		// The same key must restore the text, a different key must not, and input that is not
		// Base64 gives null rather than throwing.
		String enc = Utils.encryptPass("pässword", "tw.mivetra.xgallery");
		assertNotEquals("pässword", enc);
		assertEquals("pässword", Utils.decryptPass(enc, "tw.mivetra.xgallery"));
		assertNotEquals("pässword", Utils.decryptPass(enc, "other.key"));
		assertNull(Utils.decryptPass("not base64 !", "tw.mivetra.xgallery"));
	}
}
