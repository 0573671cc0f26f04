package tw.mivetra.weaklib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small helpers shared by the app: version, screen size, background tasks, toasts, cache files and
 * the stored password cipher.
 */
public class Utils {

	/**
	 * The versionName of the calling app, or null when the package cannot be read.
	 */
	public static String version(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * res[0] is the screen width and res[1] its height, in pixels.
	 */
	public static void deviceResolution(Context c, int[] res) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		res[0] = metrics.widthPixels;
		res[1] = metrics.heightPixels;
	}

	/**
	 * From API 11 tasks run in parallel on the thread pool; before that execute() is already
	 * parallel.
	 */
	@SafeVarargs
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	public static void toast(Context c, int resId) {
		Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The MD5 of s in hex, a stable file name for a URL. b is not used.
	 */
	public static String generateUniqueID(String s, boolean b) {
		return new BigInteger(1, digest("MD5", s)).toString(16);
	}

	/**
	 * The folder for one host's images under the app's cache folder, made when missing.
	 */
	public static File getImageCachePath(Context c, String host) {
		File f = new File(c.getCacheDir(), "images/" + host);
		f.mkdirs();
		return f;
	}

	public static void copyToFile(InputStream is, File f) throws IOException {
		OutputStream os = new FileOutputStream(f);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
		} finally {
			os.close();
		}
	}

	/**
	 * AES under the first 16 bytes of the SHA-256 of key, as Base64 text.
	 */
	public static String encryptPass(String pass, String key) {
		try {
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, key).doFinal(pass.getBytes("UTF-8"));
			return Base64.encodeToString(enc, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reverses encryptPass with the same key; null when enc was not made with it.
	 */
	public static String decryptPass(String enc, String key) {
		try {
			byte[] dec = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(enc, Base64.NO_WRAP));
			return new String(dec, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(digest("SHA-256", key), 16), "AES"));
		return c;
	}

	private static byte[] digest(String algorithm, String s) {
		try {
			return MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
