/*
 * Checks connectivity through the context kept by AudioCacheApplication, so it needs no Context
 * argument, but it works only after the app's onCreate has run.
 */
package com.lanrovo.hani.chaker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/** True when the app's ConnectivityManager has a connected network. */
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) AudioCacheApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
