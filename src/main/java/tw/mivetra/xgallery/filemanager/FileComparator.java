/*
 * Puts directories before plain files and sorts each group by name, lowercased in the US locale,
 * so "A.jpg" comes before "b.jpg" and any folder comes before both.
 */
package tw.mivetra.xgallery.filemanager;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

public class FileComparator implements Comparator<File> {
	@Override
	public int compare(File lhs, File rhs) {
		int r = 0;
		if (lhs.isDirectory()) {
			if (rhs.isDirectory()) {

				String ls = lhs.getName().toLowerCase(Locale.US);
				String rs = rhs.getName().toLowerCase(Locale.US);
				r = ls.compareTo(rs);

			} else {
				r = -1;
			}

		} else {
			if (rhs.isDirectory()) {
				r = 1;

			} else {
				String ls = lhs.getName().toLowerCase(Locale.US);
				String rs = rhs.getName().toLowerCase(Locale.US);
				r = ls.compareTo(rs);
			}
		}
		return r;
	}
}
