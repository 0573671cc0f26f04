/*
 * Builds Gallery3 REST URLs from a server address and item id, rewrites URLs to a given port, and
 * pulls the entity, members and type out of REST JSON replies. Each URL builder first cuts the
 * address back to the part before index.php. It then fills a pattern with Locale.US, so the depth
 * number is formatted with ASCII digits. Each JSON helper returns null for null input, so a chain
 * of them yields null once an earlier step found nothing.
 */
package tw.mivetra.xgallery;

import android.net.Uri;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery3Utils {
  public static final String REST_PATTERN = "%s/index.php/rest/item/%s";
  public static final String RESIZE_REST_PATTERN = "%s/index.php/rest/data/%s?size=resize";
  public static final String FULL_REST_PATTERN = "%s/index.php/rest/data/%s?size=full";
  public static final String FIELDS =
      "fields=web_url,id,updated,title,name,type,thumb_url,file_url_public";
  public static final String TREE_REST_PATTERN = "%s/index.php/rest/tree/%s?depth=%d&" + FIELDS;

  public static String getGallery3Host(final String host) {
    String ret = host;
    int index = host.indexOf("index.php");
    if (index > 0) ret = host.substring(0, index);
    return ret;
  }

  public static String getRestTreeURL(final String host, final String id,
      final int depth) {
    return String.format(Locale.US, TREE_REST_PATTERN,
        getGallery3Host(host), id, depth);
  }
  
  public static String getRestURL(final String host, final String id) {
    return String.format(Locale.US, REST_PATTERN, getGallery3Host(host), id);
  }
  
  public static String getRestApiURL(final String url) {
    StringBuilder sb = new StringBuilder(url);
    if (url.endsWith(".php") || url.endsWith(".php/"))
      sb.append("/rest");
    else
      sb.append("/index.php/rest");
    return sb.toString();
  }

  public static String getRestResizeURL(final String host, final String id) {
    return String.format(Locale.US, RESIZE_REST_PATTERN, getGallery3Host(host), id);
  }

  public static String getRestFullURL(final String host, final String id) {
    return String.format(Locale.US, FULL_REST_PATTERN, getGallery3Host(host), id);
  }

  /**
   * rebuild an http(s) URL with the given port if its own port differs
   */
  public static String getRealURL(String v, final int galleryPort) {
    if (v != null && (v.startsWith("http") || v.startsWith("https"))) {
      Uri uri = Uri.parse(v);
      // getPort returns -1 when the URL names no port, so such URLs are rebuilt with galleryPort
      // written out unless galleryPort is also -1.
      int port = uri.getPort();
      if (port != galleryPort) {
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getScheme() + "://" + uri.getHost() + ":" + galleryPort);
        if (uri.getEncodedPath() != null) {
          sb.append(uri.getEncodedPath());
        }
        if (uri.getEncodedQuery() != null) {
          sb.append("?" + uri.getEncodedQuery());
        }
        v = sb.toString();
      }
    }
    return v;
  }

  /**
   * get rest response
   */
  public static JSONObject getJSON(final String data) throws IOException,
      JSONException {
    JSONObject json = null;
    // Malformed text throws JSONException to the caller.
    if (data != null) json = new JSONObject(data);
    return json;
  }

  /**
   * get entities array
   */
  public static JSONArray getEntities(final JSONObject json)
      throws JSONException {
    JSONArray entities = null;
    // Throws JSONException when entity is missing or not an array, unlike getMembers and
    // getEntity, which return null instead.
    if (json != null) entities = json.getJSONArray("entity");
    return entities;
  }

  /**
   * get members array, or null if missing
   */
  public static JSONArray getMembers(final JSONObject json) {
    JSONArray members = null;
    if (json != null) {
      try {
        // A missing or non-array members field is caught here and yields null.
        members = json.getJSONArray("members");
      } catch (JSONException e) {
      }
    }
    return members;
  }

  /**
   * get entity of a single json object
   */
  public static JSONObject getEntity(final JSONObject json) {
    JSONObject entity = null;
    if (json != null) {
      try {
        entity = json.getJSONObject("entity");
      } catch (JSONException e) {
      }
    }
    return entity;
  }

  /**
   * get type field
   */
  public static String getType(final JSONObject entity) {
    String type = null;
    if (entity != null) {
      try {
        type = entity.getString("type");
      } catch (JSONException e) {
      }
    }
    return type;
  }

  /**
   * get item at idx, or null if out of range
   */
  public static String getJSONArrayItem(final JSONArray array, final int idx)
      throws JSONException {
    String string = null;
    // A negative or out-of-range idx returns null instead of throwing.
    if (array != null && idx >= 0 && idx < array.length())
      string = array.getString(idx);
    return string;
  }

  /**
   * build an album json object
   */
  public static JSONObject albumJSON(final String data) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("type", Const.GALLERY_TYPE_ALBUM);
    json.put("name", data);
    json.put("title", data);
    return json;
  }

  /**
   * build an image json object
   */
  public static JSONObject getImageJSON(final String data) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("type", Const.GALLERY_TYPE_IMAGE);
    json.put("name", data);
    json.put("title", data);
    return json;
  }

  public static boolean isAlbum(final String type) {
    return (type != null && type.equals(Const.GALLERY_TYPE_ALBUM));
  }

  public static boolean isImage(final String type) {
    return (type != null && type.equals(Const.GALLERY_TYPE_IMAGE));
  }
  public static boolean isVideo(final String type) {
    return (type != null && type.equals(Const.GALLERY_TYPE_VIDEO));
  }

  public static boolean isUpdated(final String o, final String n) {
    boolean b = true;
    if (o != null && n != null) {
      int c = o.compareTo(n);
      // Compares the strings lexicographically. The result is true only when o sorts after n, for
      // example o "20" against n "19", and false when they are equal. If either string is null, b
      // keeps its starting value of true.
      b = c > 0;
    }
    return b;
  }
}
