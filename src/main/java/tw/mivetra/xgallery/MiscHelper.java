package tw.mivetra.xgallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class MiscHelper {

	/**
	 * 
	 * @param ctxt
	 * @return true if landscape, else false
	 */
	public static boolean isLandscape(Context ctxt) {
		int orientation = ctxt.getResources().getConfiguration().orientation;
		// Any orientation other than portrait, including undefined, counts as landscape.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			return false;
		return true;
	}

	/**
	 * get real dimension return from context
	 * 
	 * @param activity
	 * @param resId
	 * @return dimension divided by the scaled density
	 */
	public static float getRealDimens(Activity activity, int resId) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float dimen = activity.getResources().getDimension(resId);
		// For example, a 120dp resource at scaledDensity 2.0 gives 240px and returns 120.
		// scaledDensity includes the user font scale, so the result moves with the font size
		// setting.
		return dimen / metrics.scaledDensity;
	}
}
