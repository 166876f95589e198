package com.lanrovo.hani.chaker;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the AUDIO_CACHE map it is started with, in its parcelled form, to the app's private file
 * FILENAME off the main thread, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final AudioCacheMap cache = intent
				.getParcelableExtra("com.lanrovo.hani.chaker.extra.AUDIO_CACHE");
		final String fileName = intent.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Parcel parcel = Parcel.obtain();
				try {
					cache.writeToParcel(parcel, 0);
					Files.write(getFileStreamPath(fileName).toPath(), parcel.marshall());
					return "SAVED";
				} catch (IOException e) {
					return "ERROR";
				} finally {
					parcel.recycle();
				}
			}

			@Override
			protected void onPostExecute(String result) {
				Intent broadcast = new Intent(
						"com.lanrovo.hani.chaker.AudioCacheSaver.broadcast." + result);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
			}
		}.execute();
		return START_NOT_STICKY;
	}
}
