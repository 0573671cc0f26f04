package tw.mivetra.weaklib.net;

import java.io.UnsupportedEncodingException;

public class NetHelper {

	/**
	 * Characters a URL may hold as they are: unreserved, reserved and the '%' of an existing
	 * escape.
	 */
	private static final String URL_CHARS = "-._~:/?#[]@!$&'()*+,;=%";

	/**
	 * Percent-encodes, as UTF-8, every character a URL may not hold (spaces, non-ASCII letters),
	 * so a valid URL comes back unchanged.
	 */
	public static String getEncodeURL(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int count = url.length();
		for (int i = 0; i < count; i++) {
			char ch = url.charAt(i);
			if (ch < 0x80 && (Character.isLetterOrDigit(ch) || URL_CHARS.indexOf(ch) >= 0)) {
				sb.append(ch);
				continue;
			}
			// A surrogate pair is encoded as one code point.
			int end = Character.isHighSurrogate(ch) && i + 1 < count ? i + 2 : i + 1;
			try {
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			i = end - 1;
		}
		return sb.toString();
	}
}
