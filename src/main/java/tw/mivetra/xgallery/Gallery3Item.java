/*
 * Holds one gallery entry's fields in a string map keyed by Gallery3 REST field names, plus UI
 * flags. Values arrive through set or from a ContentValues row and go back out through toCv. Only
 * six of the eight keys that set accepts make that round trip: updated and thumb_url are never
 * copied into or out of ContentValues.
 */
package tw.mivetra.xgallery;

import android.content.ContentValues;

import java.util.HashMap;

public class Gallery3Item {
  /**
   * Created on the first toCv call and reused after that, so every call returns the same object
   * with its values refreshed.
   */
  private ContentValues cv = null;
  private HashMap<String, String> map = null;

  public boolean selected = false;

  public boolean bReady = false;

  public String fileUrl = null;

  public long update = -1;

  /**
   * for gallery3
   */
  public Gallery3Item() {
    map = new HashMap<String, String>();
  }

  public Gallery3Item(ContentValues cv) {
    map = new HashMap<String, String>();
    map.put("web_url", cv.getAsString("web_url"));
    map.put("id", cv.getAsString("id"));
    map.put("type", cv.getAsString("type"));
    map.put("title", cv.getAsString("title"));
    map.put("name", cv.getAsString("name"));
    map.put("file_url_public", cv.getAsString("file_url_public"));
  }

  public ContentValues toCv() {
    if (cv == null) cv = new ContentValues();
    cv.put("web_url", map.get("web_url"));
    cv.put("id", map.get("id"));
    cv.put("title", map.get("title"));
    cv.put("name", map.get("name"));
    cv.put("type", map.get("type"));
    cv.put("file_url_public", map.get("file_url_public"));

    return cv;
  }

  public void set(final String key, final String value) {
    if (key == null || value == null) return;
    // Keys outside these eight are dropped. A null key or value also returns early, which leaves
    // any earlier value for that key in place.
    if (key.equals("web_url") || key.equals("id") || key.equals("updated")
        || key.equals("title") || key.equals("name") || key.equals("type")
        || key.equals("thumb_url") || key.equals("file_url_public"))
      map.put(key, value);
  }

  public String getWebURL() {
    return map.get("web_url");
  }

  public String getId() {
    return map.get("id");
  }

  /**
   * for gallery3
   */
  public String getUpdated() {
    return map.get("updated");
  }

  public void setTitle(final String title) {
    // Unlike set, this writes without a null check, so a null title is stored.
    map.put("title", title);
  }

  /**
   * get title
   */
  public String getTitle() {
    return map.get("title");
  }

  public String getName() {
    return map.get("name");
  }

  public String getType() {
    return map.get("type");
  }

  public String getThumb() {
    return map.get("thumb_url");
  }

  public String getPublicFile() {
    return map.get("file_url_public");
  }

}
