package tw.mivetra.weaklib.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Represents a HTTP connection.
 * <p>
 * The URL may be specified as a {@link URL java.net.URL} object or as a String,
 * which will be parsed as a {@code java.net.URL}.
 * </p>
 * 
 */
public interface Connection {

	/**
	 * A Connection Request.
	 */
	public interface Request extends Base<Request> {
		/**
		 * Get the POST body data that will be sent with this request.
		 * 
		 * @return the body data.
		 */
		public Collection<KeyVal> data();

		/**
		 * Add a body data property for the connection request. <i>If the
		 * {@link #method(Method) request method} is POST</i>, these data will
		 * be sent as POST data.
		 * 
		 * @param keyval
		 *            key/value pair to add
		 * @return this Request, for chaining
		 */
		Request data(KeyVal keyval);

		/**
		 * Get the proxy used for this request.
		 * 
		 * @return the proxy, or null if not set.
		 */
		Proxy useProxy();

		/**
		 * Update the request proxy; to clear, supply a null.
		 * 
		 * @param proxy
		 *            the proxy to use for this request.
		 * @return this Request, for chaining
		 */
		Request useProxy(Proxy proxy);

		/**
		 * Set the connection timeout, in milliseconds.
		 * 
		 * @param millis
		 *            number of milliseconds (thousandths of a second) before
		 *            timing out connects or reads.
		 * @return this Request, for chaining
		 */
		Request timeout(int millis);

		/**
		 * Get the connection timeout, in milliseconds.
		 * 
		 * @return the connection timeout
		 */
		int timeout();

		/**
		 * Get the input character set.
		 * 
		 * @return the current input character set, or null if not set.
		 */
		String charset();

		/**
		 * Update the input character set
		 * 
		 * @param charset
		 *            new character set property
		 */
		void charset(String charset);

		/**
		 * Get the maximum body size, in bytes.
		 * 
		 * @return the maximum size that the body can be (in bytes)
		 */
		int maxBodySize();

		/**
		 * Set the maximum body size, in bytes of the inbound request.
		 * 
		 * @param bytes
		 *            Maximum size that the body can be (in bytes)
		 * @return this Request, for chaining
		 */
		Request maxBodySize(int bytes);

		/**
		 * Specify if redirects should be followed.
		 * 
		 * @param followRedirects
		 *            false to stop following HTTP redirects.
		 * @return this Request, for chaining
		 */
		Request followRedirects(boolean followRedirects);

		/**
		 * Get the current followRedirects configuration.
		 * 
		 * @return true if redirects should be followed.
		 */
		boolean followRedirects();

		/**
		 * Specify if redirects should be followed by the native connection.
		 * 
		 * @param followRedirects
		 *            false to stop following HTTP redirects.
		 * @return this Request, for chaining
		 */
		Request nativeFollowRedirects(boolean followRedirects);

		/**
		 * Get the current native followRedirects configuration.
		 * 
		 * @return true if redirects should be followed.
		 */
		boolean nativeFollowRedirects();

		/**
		 * Specify if caching should be used.
		 * 
		 * @param useCache
		 *            true to use caching
		 * @return this Request, for chaining
		 */
		Request useCache(boolean useCache);

		/**
		 * Get the user-agent of this request.
		 * 
		 * @return the user-agent
		 */
		String useragent();

		/**
		 * Set the user-agent of this request.
		 * 
		 * @param userAgent
		 *            User-agent to use.
		 * @return this Request, for chaining
		 */
		Request useragent(String userAgent);
	}

	/**
	 * A Connection Response.
	 */
	public interface Response extends Base<Response> {

		/**
		 * Get the status code of the response.
		 * 
		 * @return the status code.
		 */
		int statusCode();

		/**
		 * Get the status message of the response.
		 * 
		 * @return the status message.
		 */
		String statusMessage();

		/**
		 * Get the character set name of the response.
		 * 
		 * @return character set name
		 */
		String charset();

		/**
		 * Update the Content-Type char set of this response.
		 */
		void charset(String charset);

		/**
		 * Get the response content type (e.g. "text/html");
		 * 
		 * @return the response content type
		 */
		String contentType();

		/**
		 * Get the body of the response as a plain string.
		 * 
		 * @return body
		 */
		String body();
	}

	/**
	 * Shared model for requests and responses. The type parameter is the implementing type itself,
	 * so Request binds T to Request and Response binds T to Response. This lets setters such as
	 * url(URL), method, header, removeHeader, cookie and removeCookie return the concrete type and
	 * keep chaining without casts. Implementations are expected to return this from every method
	 * declared to return T. Headers and cookies are kept as one value per name: header(name)
	 * returns a single String, and headers() and cookies() are plain String-to-String maps. A
	 * header repeated in a response therefore cannot be held here as separate entries.
	 * header(name) and cookie(name) return null when nothing is set, so callers that must tell an
	 * absent entry from a stored value should use hasHeader and hasCookie. baseURL() returns a
	 * String while url() returns a java.net.URL, so callers should not assume both accessors
	 * produce the same type or form.
	 */
	public interface Base<T extends Base<?>> {
		/**
		 * Get the URL.
		 * 
		 * @return URL
		 */
		URL url();

		/**
		 * Get the base URL
		 * 
		 * @return URL
		 */
		String baseURL();

		/**
		 * Set the request URL
		 * 
		 * @param url
		 *            new URL
		 * @return this, for chaining
		 */
		T url(URL url);

		/**
		 * Get the request method.
		 * 
		 * @return method
		 */
		Method method();

		/**
		 * Set the request method. Useful when a set of requests with different
		 * methods is used against the same URL
		 * 
		 * @param method
		 *            new method
		 * @return this, for chaining
		 */
		T method(Method method);

		/**
		 * Get the value of a header. This is a simplified header model, where a
		 * header may only have one value.
		 * 
		 * @param name
		 *            name of header
		 * @return value of header, or null if not set.
		 * @see #hasHeader(String)
		 */
		String header(String name);

		/**
		 * Set a header.
		 * 
		 * @param name
		 *            Name of header
		 * @param value
		 *            Value of header
		 * @return this, for chaining
		 */
		T header(String name, String value);

		/**
		 * Get the current headers.
		 * 
		 * @return headers
		 */
		Map<String, String> headers();

		/**
		 * Check if a header is present
		 * 
		 * @param name
		 *            name of header
		 * @return if the header is present in this request/response
		 */
		boolean hasHeader(String name);

		/**
		 * Remove a header by name
		 * 
		 * @param name
		 *            name of header to remove
		 * @return this, for chaining
		 */
		T removeHeader(String name);

		/**
		 * Retrieve a cookie by name.
		 * 
		 * @param name
		 *            name of cookie
		 * @return value of cookie, or null if not set
		 */
		String cookie(String name);

		/**
		 * Set a cookie in the request/response.
		 * 
		 * @param name
		 *            name of cookie
		 * @param value
		 *            value of cookie
		 * @return this, for chaining
		 */
		T cookie(String name, String value);

		/**
		 * Get all of the request cookies
		 * 
		 * @return cookies
		 */
		Map<String, String> cookies();

		/**
		 * Check if a cookie is present
		 * 
		 * @param name
		 *            name of cookie
		 * @return if the cookie is present in this request/response
		 */
		boolean hasCookie(String name);

		/**
		 * Remove a cookie by name
		 * 
		 * @param name
		 *            name of cookie to remove
		 * @return this, for chaining
		 */
		T removeCookie(String name);
	}

	/**
	 * Method defines the available HTTP request methods.
	 */
	public static enum Method {
		/**
		 * Only GET and POST are defined, matching the get() and post() shortcuts on Connection.
		 * Body data added through data(...) is sent as POST data only when the method is POST. A
		 * request can therefore carry data that a GET never sends, and switching the method
		 * decides whether that data goes out. Code that switches over this enum handles just these
		 * two constants.
		 */
		GET, POST
	}

	/**
	 * Add a cookie to the request. Cookies are sent to the server by supplying
	 * them in a {@code Cookie} HTTP request header.
	 * 
	 * @param name
	 *            cookie name
	 * @param value
	 *            cookie value
	 * @return this Connection, for chaining
	 */
	Connection cookie(String name, String value);

	/**
	 * Add cookies to the request. Cookies are sent to the server by supplying
	 * them in a {@code Cookie} HTTP request header.
	 * 
	 * @param cookies
	 *            set of cookie name/values to add to the request.
	 * @return this Connection, for chaining
	 */
	Connection cookies(Map<String, String> cookies);

	/**
	 * Adds a POST (key, value) to the request
	 * 
	 * @param key
	 * @param value
	 * @return this Connection, for chaining
	 */
	Connection data(String key, String value);

	/**
	 * Adds all of the supplied data to the request
	 * 
	 * @param data
	 * @return this Connection, for chaining
	 */
	Connection data(Map<String, String> data);

	/**
	 * Add a header to the request.
	 * 
	 * @param name
	 *            header name
	 * @param value
	 *            header value
	 * @return this Connection, for chaining
	 */
	Connection header(String name, String value);

	/**
	 * Set the request method to use, GET or POST.
	 * 
	 * @param method
	 *            HTTP request method
	 * @return this Connection, for chaining
	 */
	Connection method(Method method);

	/**
	 * Configures the request to let the native connection follow HTTP
	 * redirects.
	 * 
	 * @param nativeFollowRedirects
	 *            set to false to disable native HTTP redirects and follow
	 *            redirects manually.
	 * @return this Connection, for chaining
	 */
	Connection nativeFollowRedirects(boolean nativeFollowRedirects);

	/**
	 * Configures the request to to follow HTTP redirects.
	 * 
	 * @param followRedirects
	 *            set to false to disable all redirects handling.
	 * @return this Connection, for chaining
	 */
	Connection followRedirects(boolean followRedirects);

	/**
	 * Set the request referrer (aka "referer") header.
	 * 
	 * @param referrer
	 *            Referrer to use.
	 * @return this Connection, for chaining
	 */
	Connection referrer(String referrer);

	/**
	 * Configures the connection to (not) use caching
	 * 
	 * @param useCache
	 * @return this Connection, for chaining
	 */
	Connection useCache(boolean useCache);

	/**
	 * Configures the connection to use the proxy specified
	 * 
	 * @param proxy
	 */
	Connection useProxy(Proxy proxy);

	/**
	 * Set the request user-agent header.
	 * 
	 * @param userAgent
	 *            User-agent to use.
	 * @return this Connection, for chaining
	 */
	Connection useragent(String userAgent);

	/**
	 * Set the connection timeout (in milliseconds).
	 * 
	 * @param millis
	 *            number of milliseconds (thousandths of a second) before
	 *            timing out connects
	 * @return this Connection, for chaining
	 */
	Connection timeout(int millis);

	/**
	 * Set the request URL to fetch.
	 * 
	 * @param url
	 *            URL to connect to
	 * @return this Connection, for chaining
	 */
	Connection url(URL url);

	/**
	 * Set the request URL to fetch.
	 * 
	 * @param url
	 *            URL to connect to
	 * @return this Connection, for chaining
	 */
	Connection url(String url);

	/**
	 * Set the characterset used in the request. Useful for POST requests.
	 * 
	 * @param charset
	 * @return this Connection, for chaining
	 */
	Connection charset(String charset);

	/**
	 * Get the request input that has been configured.
	 * 
	 * @return the request input
	 */
	Request request();

	/**
	 * Set the request input
	 * 
	 * @param request
	 *            new request object
	 * @return this Connection, for chaining
	 */
	Connection request(Request request);

	/**
	 * Get the response, once the request has been executed
	 * 
	 * @return the response, if the request has been executed
	 */
	Response response();

	/** Execute the request */
	Response execute() throws IOException;

	/** Execute get request */
	Response get() throws IOException;

	/** Execute post request */
	Response post() throws IOException;

	/**
	 * Set the response, once it has been executed
	 * 
	 * @param response
	 *            the response, if the request has been executed
	 */
	Connection response(Response response);

	/**
	 * A Key Val.
	 */
	public interface KeyVal {

		/**
		 * Update the key of a keyval
		 * 
		 * @param key
		 *            new key
		 * @return this KeyVal, for chaining
		 */
		KeyVal key(String key);

		/**
		 * Get the key of a keyval
		 * 
		 * @return the key
		 */
		String key();

		/**
		 * Update the value of a keyval
		 * 
		 * @param value
		 *            the new value
		 * @return this KeyVal, for chaining
		 */
		KeyVal value(String value);

		/**
		 * Get the value of a keyval
		 * 
		 * @return the value
		 */
		String value();
	}
}
