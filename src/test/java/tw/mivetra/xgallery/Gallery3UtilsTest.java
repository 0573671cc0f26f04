/*
 * Checks the string helpers of Gallery3Utils: building REST URLs from an account URL whether or
 * not it already ends in index.php, and getRealURL, which puts the account's port into URLs the
 * server returned without one.
 */
package tw.mivetra.xgallery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The REST URLs every job builds from an account's URL. */
@RunWith(RobolectricTestRunner.class)
public class Gallery3UtilsTest {

	@Test
	public void restUrlsWithAndWithoutIndexPhp() {
		assertEquals("http://h/g3/index.php/rest", Gallery3Utils.getRestApiURL("http://h/g3"));
		// A URL that already ends in index.php gets only /rest appended, never a second index.php.
		assertEquals("http://h/g3/index.php/rest", Gallery3Utils.getRestApiURL("http://h/g3/index.php"));
		assertEquals("http://h/g3/", Gallery3Utils.getGallery3Host("http://h/g3/index.php/rest"));
		assertEquals("http://h:8080/index.php/rest/item/7", Gallery3Utils.getRestURL("http://h:8080", "7"));
		assertEquals("http://h/index.php/rest/data/7?size=resize", Gallery3Utils.getRestResizeURL("http://h", "7"));
		assertEquals("http://h/index.php/rest/tree/3?depth=1&" + Gallery3Utils.FIELDS,
				Gallery3Utils.getRestTreeURL("http://h", "3", 1));
	}

	@Test
	public void urlsOnAnotherPortAreRewrittenToTheGallerysPort() {
		assertEquals("http://h:8080/index.php/rest/data/5?size=thumb",
				Gallery3Utils.getRealURL("http://h/index.php/rest/data/5?size=thumb", 8080));
		assertEquals("http://h:8080/a", Gallery3Utils.getRealURL("http://h:8080/a", 8080));
		// Percent escapes such as %20, %2B and %26 must survive the port rewrite, and text that is
		// not a URL comes back as it was.
		assertEquals("http://h:8080/var/my%20trip/a%2Bb.jpg?m=1%26x",
				Gallery3Utils.getRealURL("http://h/var/my%20trip/a%2Bb.jpg?m=1%26x", 8080));
		assertEquals("Sea", Gallery3Utils.getRealURL("Sea", 8080));
	}
}
