package com.lanrovo.hani.chaker;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the app context for the code that is given none, NetworkUtils and AudioCacheMap.
 */
public class AudioCacheApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext() {
		return context;
	}
}
