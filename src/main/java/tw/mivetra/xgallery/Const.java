/*
 * Holds shared string constants: a browser-like user agent, package-prefixed keys for intent
 * extras and bundles, the type names Gallery3 items carry, the changelog asset URL, and the pieces
 * of a multipart form body.
 */
package tw.mivetra.xgallery;

public class Const {
  public static final String USER_AGENT =
      "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.91 Safari/537.11";
  public static final String PREFS_VERSION_PREFIX = "version_";
  
  public static final String EXTRA_URL = "tw.mivetra.xgallery.Const.EXTRA_URL";
  
  // Gallery3
  public static final String GALLERY_TYPE_IMAGE = "photo";
  /**
   * These match the type field of Gallery3 REST entities; Gallery3Utils compares against them in
   * isAlbum, isImage and isVideo, and writes them when it builds album and image JSON.
   */
  public static final String GALLERY_TYPE_ALBUM = "album";
  public static final String GALLERY_TYPE_VIDEO = "movie";

  /**
   * Prefixing each key with the package and class name keeps it from clashing with extras or
   * bundle entries that other code sets.
   */
  public static final String GALLERY3_IMAGES =
      "tw.mivetra.xgallery.Const.GALLERY3_IMAGES";
  public static final String GALLERY3_SELECTED_DIR =
      "tw.mivetra.xgallery.Const.GALLERY3_SELECTED_DIR";
  public static final String GALLERY3_IMAGE =
      "tw.mivetra.xgallery.Const.GALLERY3_IMAGE";
  public static final String GALLERY3_FILE =
      "tw.mivetra.xgallery.Const.GALLERY3_FILE";
  public static final String GALLERY3_NAME =
      "tw.mivetra.xgallery.Const.GALLERY3_NAME";
  public static final String GALLERY3_TITLE =
      "tw.mivetra.xgallery.Const.GALLERY3_TITLE";
  public static final String GALLERY3_ID =
      "tw.mivetra.xgallery.Const.GALLERY3_ID";
  public static final String GALLERY3_URL =
      "tw.mivetra.xgallery.Const.GALLERY3_URL";
  public static final String GALLERY3_ALBUMNAME =
      "tw.mivetra.xgallery.Const.GALLERY3_ALBUMNAME";
  public static final String GALLERY3_ACCOUNT =
      "tw.mivetra.xgallery.Const.GALLERY3_ACCOUNT";

  public static final String EXTRA_ALL_ITEMS =
      "tw.mivetra.xgallery.Const.EXTRA_ALL_ITEMS";
  public static final String EXTRA_UPLOAD_ITEMS =
      "tw.mivetra.xgallery.Const.EXTRA_UPLOAD_ITEMS";
  public static final String EXTRA_STOP_SERVICE =
      "tw.mivetra.xgallery.Const.EXTRA_STOP_SERVICE";


  public static final String BUNDLE_URL = "tw.mivetra.xgallery.Const.BUNDLE_URL";
  public static final String BUNDLE_TITLE =
      "tw.mivetra.xgallery.Const.BUNDLE_TITLE";

  public static final String BUNDLE_CONTENT =
      "tw.mivetra.xgallery.Const.BUNDLE_CONTENT";
  public static final String BUNDLE_REQUEST_ID =
      "tw.mivetra.xgallery.Const.BUNDLE_REQUEST_ID";
  public static final String EXTRA_DL_FILEPATH = 
      "tw.mivetra.xgallery.Const.EXTRA_DL_FILEPATH";

  /**
   * Points into the app's assets folder; ChangelogDialogFrag loads it into a WebView.
   */
  public static final String CHANGELOG = "file:///android_asset/changelog.html";

  /**
   * The boundary must not occur inside any part's content, since the receiver splits the body at
   * each line made of two hyphens plus this boundary.
   */
  public static final String POST_BOUNDARY = "*****";
  public static final String POST_TWO_HYPHENS = "--";
  public static final String POST_CRLF = "\r\n";
  /**
   * Opens each part: with the values above this is "--*****" followed by CR LF.
   */
  public static final String POST_UPLOAD = POST_TWO_HYPHENS + POST_BOUNDARY + POST_CRLF;
  /**
   * Closes the body: CR LF, then "--*****--", then CR LF; the two trailing hyphens mark the last
   * boundary.
   */
  public static final String POST_UPLOAD_END = POST_CRLF + POST_TWO_HYPHENS + POST_BOUNDARY + POST_TWO_HYPHENS + POST_CRLF;
  
}
