/*
 * Reports whether a connected network is present, using the application Context stored by init.
 * init must run first, or context is still null.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	private static Context context;

	static void init(Context context) {
		// Only the application context is kept, so no Activity is held by this static field.
		NetworkUtils.context = context.getApplicationContext();
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
