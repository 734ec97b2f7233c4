/*
 * Reads screen size facts from a Context's resources.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {
	public static boolean isLargeScreen(Context context) {
		// The mask keeps only screenLayout's size bits, so xlarge also passes the large check.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The display's width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
