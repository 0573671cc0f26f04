/*
 * Chained setters all write into one Req, and execute runs it over HttpURLConnection, keeping the
 * resulting Resp as this connection's last response. Req and Resp share the Model base, which
 * holds the URL, the method, the headers and the cookies. Resp.execute puts the form data in the
 * query for GET or the body for POST, sends the headers and one Cookie header, and collects the
 * reply's headers and Set-Cookie pairs. It follows 3xx replies by calling itself again with the
 * same Req, now changed. The body is read as text in the charset given by Content-Type, cut at
 * maxBodySize.
 */
package tw.mivetra.weaklib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Connection over HttpURLConnection. A reply with an error status comes back as a Response with
 * that status code and its body; only a failure to connect or read throws.
 */
public class HttpConnection implements Connection {

	/**
	 * Resp.execute throws once the redirect count reaches this, so one execute follows at most 20
	 * hops.
	 */
	private static final int MAX_REDIRECTS = 20;

	private Request req = new Req();
	/**
	 * Null until execute runs or response(Response) sets it; each execute replaces it.
	 */
	private Response res = null;

	public static Connection newInstance(String url) {
		return new HttpConnection().url(url);
	}

	public static Connection newInstance(URL url) {
		return new HttpConnection().url(url);
	}

	@Override
	public Connection url(URL url) {
		req.url(url);
		return this;
	}

	@Override
	public Connection url(String url) {
		try {
			req.url(new URL(url));
		} catch (MalformedURLException e) {
			// Rethrown unchecked so the chain keeps its shape; GalleryEditFrag catches this
			// IllegalArgumentException as a malformed URL.
			throw new IllegalArgumentException("Malformed URL: " + url, e);
		}
		return this;
	}

	@Override
	public Connection cookie(String name, String value) {
		req.cookie(name, value);
		return this;
	}

	@Override
	public Connection cookies(Map<String, String> cookies) {
		for (Map.Entry<String, String> e : cookies.entrySet()) {
			// The cookie map holds one value per name, so a later value for the same name replaces
			// the earlier one.
			req.cookie(e.getKey(), e.getValue());
		}
		return this;
	}

	@Override
	public Connection data(String key, String value) {
		// Each call appends a pair and keys may repeat: data("a","1").data("a","2") sends
		// "a=1&a=2" in that order.
		req.data(new Pair().key(key).value(value));
		return this;
	}

	@Override
	public Connection data(Map<String, String> data) {
		for (Map.Entry<String, String> e : data.entrySet()) {
			data(e.getKey(), e.getValue());
		}
		return this;
	}

	@Override
	public Connection header(String name, String value) {
		req.header(name, value);
		return this;
	}

	@Override
	public Connection method(Method method) {
		req.method(method);
		return this;
	}

	@Override
	public Connection nativeFollowRedirects(boolean nativeFollowRedirects) {
		req.nativeFollowRedirects(nativeFollowRedirects);
		return this;
	}

	@Override
	public Connection followRedirects(boolean followRedirects) {
		req.followRedirects(followRedirects);
		return this;
	}

	@Override
	public Connection referrer(String referrer) {
		// Stored under the HTTP header name "Referer", in that spelling.
		req.header("Referer", referrer);
		return this;
	}

	@Override
	public Connection useCache(boolean useCache) {
		req.useCache(useCache);
		return this;
	}

	@Override
	public Connection useProxy(Proxy proxy) {
		req.useProxy(proxy);
		return this;
	}

	@Override
	public Connection useragent(String userAgent) {
		req.useragent(userAgent);
		return this;
	}

	@Override
	public Connection timeout(int millis) {
		req.timeout(millis);
		return this;
	}

	@Override
	public Connection charset(String charset) {
		req.charset(charset);
		return this;
	}

	@Override
	public Request request() {
		return req;
	}

	@Override
	public Connection request(Request request) {
		// Resp.execute casts the request to Req, so only a Request made by this class can be set
		// here.
		req = request;
		return this;
	}

	@Override
	public Response response() {
		return res;
	}

	@Override
	public Connection response(Response response) {
		res = response;
		return this;
	}

	@Override
	public Response execute() throws IOException {
		// The count starts at 0; the method stays on the request, so a later execute repeats the
		// last get or post.
		res = Resp.execute(req, 0);
		return res;
	}

	@Override
	public Response get() throws IOException {
		req.method(Method.GET);
		return execute();
	}

	@Override
	public Response post() throws IOException {
		req.method(Method.POST);
		return execute();
	}

	/**
	 * Headers and cookies, one value per name; header names are matched ignoring case.
	 */
	private abstract static class Model<T extends Connection.Base<?>> implements Connection.Base<T> {
		URL url = null;
		Method method = Method.GET;
		/**
		 * Header names ignore case, so "content-type" and "Content-Type" are one entry; cookie
		 * names keep case and are sorted, which sets their order in the Cookie header.
		 */
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Map<String, String> cookies = new TreeMap<String, String>();

		@SuppressWarnings("unchecked")
		private T self() {
			// The cast holds because Req is a Model<Request> that implements Request, and Resp is
			// a Model<Response> that implements Response.
			return (T) this;
		}

		@Override
		public URL url() {
			return url;
		}

		/**
		 * The scheme and authority of the URL, such as "http://host:8080".
		 */
		@Override
		public String baseURL() {
			return url == null ? null : url.getProtocol() + "://" + url.getAuthority();
		}

		@Override
		public T url(URL url) {
			this.url = url;
			return self();
		}

		@Override
		public Method method() {
			return method;
		}

		@Override
		public T method(Method method) {
			this.method = method;
			return self();
		}

		@Override
		public String header(String name) {
			return headers.get(name);
		}

		@Override
		public T header(String name, String value) {
			headers.put(name, value);
			return self();
		}

		@Override
		public Map<String, String> headers() {
			return headers;
		}

		@Override
		public boolean hasHeader(String name) {
			return headers.containsKey(name);
		}

		@Override
		public T removeHeader(String name) {
			headers.remove(name);
			return self();
		}

		@Override
		public String cookie(String name) {
			return cookies.get(name);
		}

		@Override
		public T cookie(String name, String value) {
			cookies.put(name, value);
			return self();
		}

		@Override
		public Map<String, String> cookies() {
			return cookies;
		}

		@Override
		public boolean hasCookie(String name) {
			return cookies.containsKey(name);
		}

		@Override
		public T removeCookie(String name) {
			cookies.remove(name);
			return self();
		}
	}

	private static class Req extends Model<Request> implements Request {
		private List<KeyVal> data = new ArrayList<KeyVal>();
		private Proxy proxy = null;
		/**
		 * Used as both the connect timeout and the read timeout, in milliseconds.
		 */
		private int timeout = 15000;
		private String charset = null;
		/**
		 * 1 MiB; read stops the body at this many bytes.
		 */
		private int maxBodySize = 1024 * 1024;
		private boolean followRedirects = true;
		private boolean nativeFollowRedirects = true;
		private boolean useCache = true;
		private String useragent = null;

		@Override
		public Collection<KeyVal> data() {
			return data;
		}

		@Override
		public Request data(KeyVal keyval) {
			data.add(keyval);
			return this;
		}

		@Override
		public Proxy useProxy() {
			return proxy;
		}

		@Override
		public Request useProxy(Proxy proxy) {
			this.proxy = proxy;
			return this;
		}

		@Override
		public Request timeout(int millis) {
			timeout = millis;
			return this;
		}

		@Override
		public int timeout() {
			return timeout;
		}

		@Override
		public String charset() {
			return charset;
		}

		@Override
		public void charset(String charset) {
			this.charset = charset;
		}

		@Override
		public int maxBodySize() {
			return maxBodySize;
		}

		/**
		 * 0 reads the whole body.
		 */
		@Override
		public Request maxBodySize(int bytes) {
			maxBodySize = bytes;
			return this;
		}

		@Override
		public Request followRedirects(boolean followRedirects) {
			this.followRedirects = followRedirects;
			return this;
		}

		@Override
		public boolean followRedirects() {
			return followRedirects;
		}

		@Override
		public Request nativeFollowRedirects(boolean followRedirects) {
			nativeFollowRedirects = followRedirects;
			return this;
		}

		@Override
		public boolean nativeFollowRedirects() {
			return nativeFollowRedirects;
		}

		@Override
		public Request useCache(boolean useCache) {
			this.useCache = useCache;
			return this;
		}

		@Override
		public String useragent() {
			return useragent;
		}

		@Override
		public Request useragent(String userAgent) {
			useragent = userAgent;
			return this;
		}

		boolean useCache() {
			return useCache;
		}

		/**
		 * The data as application/x-www-form-urlencoded text in the request's charset.
		 */
		String encodedData() throws IOException {
			StringBuilder sb = new StringBuilder();
			for (KeyVal kv : data) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder writes a space as '+' and other bytes in the post charset as escapes:
				// ("q","a b") and ("x","é") in UTF-8 give "q=a+b&x=%C3%A9".
				sb.append(URLEncoder.encode(kv.key(), postCharset())).append('=')
						.append(URLEncoder.encode(kv.value(), postCharset()));
			}
			return sb.toString();
		}

		String postCharset() {
			// Also written into the POST Content-Type, so the body's bytes and its declared
			// charset agree.
			return charset == null ? "UTF-8" : charset;
		}
	}

	private static class Resp extends Model<Response> implements Response {
		private int statusCode;
		private String statusMessage;
		private String charset;
		private String contentType;
		private String body;

		static Response execute(Request request, int redirects) throws IOException {
			Req req = (Req) request;
			URL url = req.url();
			if (req.method() == Method.GET && !req.data().isEmpty()) {
				String q = req.encodedData();
				url = new URL(url.toExternalForm() + (url.getQuery() == null ? "?" : "&") + q);
			}

			HttpURLConnection conn = (HttpURLConnection) (req.useProxy() == null ? url.openConnection()
					: url.openConnection(req.useProxy()));
			try {
				conn.setRequestMethod(req.method().name());
				// Native following happens only when both flags are true; with
				// nativeFollowRedirects false, the 3xx reply comes back and is followed below,
				// where its cookies can be carried over.
				conn.setInstanceFollowRedirects(req.followRedirects() && req.nativeFollowRedirects());
				conn.setConnectTimeout(req.timeout());
				conn.setReadTimeout(req.timeout());
				conn.setUseCaches(req.useCache());
				if (req.useragent() != null) {
					conn.setRequestProperty("User-Agent", req.useragent());
				}
				// Set after User-Agent, so a "User-Agent" entry in the headers replaces
				// useragent().
				for (Map.Entry<String, String> e : req.headers().entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
				if (!req.cookies().isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (Map.Entry<String, String> e : req.cookies().entrySet()) {
						if (sb.length() > 0) {
							sb.append("; ");
						}
						// Gives "a=1; b=2", in name order because the map is a TreeMap.
						sb.append(e.getKey()).append('=').append(e.getValue());
					}
					conn.setRequestProperty("Cookie", sb.toString());
				}
				if (req.method() == Method.POST) {
					byte[] out = req.encodedData().getBytes(req.postCharset());
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=" + req.postCharset());
					// The body must be written before getResponseCode, which sends the request and
					// can throw on a failed connect.
					OutputStream os = conn.getOutputStream();
					try {
						os.write(out);
					} finally {
						os.close();
					}
				}

				Resp res = new Resp();
				res.url = url;
				res.method = req.method();
				res.statusCode = conn.getResponseCode();
				res.statusMessage = conn.getResponseMessage();
				res.contentType = conn.getContentType();
				res.charset = charsetOf(res.contentType);
				for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
					if (e.getKey() == null || e.getValue().isEmpty()) {
						continue;
					}
					// A header with several values keeps only its last value; every Set-Cookie
					// value is still parsed below.
					res.headers.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
					if (e.getKey().equalsIgnoreCase("Set-Cookie")) {
						for (String c : e.getValue()) {
							res.setCookie(c);
						}
					}
				}

				// Redirects the connection itself did not follow are followed here, as a GET.
				String location = conn.getHeaderField("Location");
				if (req.followRedirects() && location != null && res.statusCode >= 300 && res.statusCode < 400) {
					if (redirects >= MAX_REDIRECTS) {
						throw new IOException("Too many redirects");
					}
					req.url(new URL(url, location));
					// 307 and 308 resend the same method and data; any other 3xx becomes a GET
					// with the data dropped, so a POST body is not resent.
					if (res.statusCode != 307 && res.statusCode != 308) {
						req.method(Method.GET);
						req.data().clear();
					}
					// Cookies set by this hop are sent on the next one and replace request cookies
					// of the same name.
					req.cookies().putAll(res.cookies);
					return execute(req, redirects + 1);
				}

				// A 4xx or 5xx body comes from the error stream, which may be null; the body is
				// then "".
				InputStream is = res.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
				res.body = is == null ? "" : read(is, req.maxBodySize(),
						res.charset == null ? "UTF-8" : res.charset);
				return res;
			} finally {
				conn.disconnect();
			}
		}

		private static String read(InputStream is, int max, String charset) throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) {
					// Example: with max 1048576, 1045000 bytes held and 8192 just read, the sum
					// passes max, so only 3576 bytes are written and reading stops. A max of 0 or
					// less never cuts.
					if (max > 0 && bos.size() + n >= max) {
						bos.write(buf, 0, max - bos.size());
						break;
					}
					bos.write(buf, 0, n);
				}
			} finally {
				is.close();
			}
			// An unknown charset name throws UnsupportedEncodingException, an IOException, from
			// execute.
			return bos.toString(charset);
		}

		private static String charsetOf(String contentType) {
			if (contentType != null) {
				for (String p : contentType.split(";")) {
					p = p.trim();
					if (p.toLowerCase().startsWith("charset=")) {
						// "text/html; charset=\"UTF-8\"" gives UTF-8: the prefix is matched
						// ignoring case, the 8 characters of "charset=" are skipped and quotes are
						// removed.
						return p.substring(8).replace("\"", "").trim();
					}
				}
			}
			return null;
		}

		/**
		 * Keeps the name and value of one Set-Cookie header; its attributes are dropped.
		 */
		private void setCookie(String header) {
			// "sid=abc; Path=/; HttpOnly" stores sid=abc; a pair with no '=', or one that starts
			// with '=', is skipped.
			String pair = header.split(";", 2)[0];
			int eq = pair.indexOf('=');
			if (eq > 0) {
				cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}

		@Override
		public int statusCode() {
			return statusCode;
		}

		@Override
		public String statusMessage() {
			return statusMessage;
		}

		@Override
		public String charset() {
			return charset;
		}

		@Override
		public void charset(String charset) {
			this.charset = charset;
		}

		@Override
		public String contentType() {
			return contentType;
		}

		@Override
		public String body() {
			return body;
		}
	}

	/**
	 * One form field; the data methods add these in order to Req's data list.
	 */
	private static class Pair implements KeyVal {
		private String key;
		private String value;

		@Override
		public KeyVal key(String key) {
			this.key = key;
			return this;
		}

		@Override
		public String key() {
			return key;
		}

		@Override
		public KeyVal value(String value) {
			this.value = value;
			return this;
		}

		@Override
		public String value() {
			return value;
		}
	}
}
