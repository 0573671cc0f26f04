/*
 * Wraps the default SharedPreferences in a process-wide singleton, built once from the application
 * context using double-checked locking on volatile fields. It keeps a one-shot flag per app
 * version that tells callers when to show the changelog. It also stores a basic-auth user and
 * password for each URL, with the password encrypted by Utils.encryptPass and read back with
 * decryptPass.
 */
package tw.mivetra.xgallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tw.mivetra.weaklib.Utils;

public class PrefsHelper {

	/**
	 * Volatile is required for double-checked locking, so other threads never see a partly built
	 * instance.
	 */
	private volatile static PrefsHelper prefsHelper = null;

	private volatile static SharedPreferences prefs = null;

	private Context mContext = null;

	// ----------------------------------------------------
	// private constructor
	// ----------------------------------------------------
	private PrefsHelper(Context c) {
		mContext = c;
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// fire up the sharedprefs
		prefs.getAll();
	}

	// ----------------------------------------------------
	// get instance, double check locking
	// ----------------------------------------------------
	public static PrefsHelper getInstance(Context c) {
		if (prefsHelper == null) {
			// Before the first creation a null context yields null; after that the argument is
			// ignored.
			if (c == null)
				return null;
			synchronized (PrefsHelper.class) {
				if (prefsHelper == null)
					prefsHelper = new PrefsHelper(c.getApplicationContext());
			}
		}
		return prefsHelper;

	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Returns true once per version. When this version's flag is unset, every prefixed key is
	 * removed, the flag is written and true is returned; later calls find the flag and return
	 * false. Example: with prefix+"1.0" stored and a call for "1.1", the 1.0 key is dropped, the
	 * 1.1 key is set, and the call returns true.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public boolean showlog(String version) {
		// get showlog status
		boolean showlog = prefs.getBoolean(Const.PREFS_VERSION_PREFIX + version, false);

		if (!showlog) {
			// Removals are queued in the editor, so the map from getAll is not modified while it
			// is iterated.
			Map<String, ?> d = prefs.getAll();
			Set<? extends Map.Entry<String, ?>> set = d.entrySet();
			Iterator<? extends Map.Entry<String, ?>> it = set.iterator();

			SharedPreferences.Editor editor = prefs.edit();

			while (it.hasNext()) {
				Map.Entry<String, ?> entry = it.next();
				if (entry.getKey().startsWith(Const.PREFS_VERSION_PREFIX)) {
					editor.remove(entry.getKey());
				}
			}

			// update to be new
			editor.putBoolean(Const.PREFS_VERSION_PREFIX + version, true);
			// apply writes to disk in the background, while the in-memory values see the new flag
			// at once.
			editor.apply();
		}

		return !showlog;
	}

	public void basic_auth(String url, String user, String pass) {
		// All three arguments are required. Keys are prefixed with the url, so each url keeps its
		// own credentials. The password is read back with decryptPass using the same key string.
		if (user == null || pass == null || url == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		// put
		editor.putString(url + "_basic_auth_user", user);
		String epass = Utils.encryptPass(pass, "tw.mivetra.xgallery");
		editor.putString(url + "_basic_auth_pass", epass);

		editor.apply();
	}

	public String basic_auth_user(String url) {
		String user = null;

		// A null url, or no stored user, gives null.
		if (url != null)
			user = prefs.getString(url + "_basic_auth_user", null);

		return user;
	}

	public String basic_auth_pass(String url) {
		String pass = null;
		if (url != null) {
			pass = prefs.getString(url + "_basic_auth_pass", null);
			if (pass != null) {
				// Decrypts with the same key string that basic_auth used; a missing value stays
				// null.
				pass = Utils.decryptPass(pass, "tw.mivetra.xgallery");
			}
		}

		return pass;
	}

}
