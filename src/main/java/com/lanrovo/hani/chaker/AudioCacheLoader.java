package com.lanrovo.hani.chaker;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, back into an AudioCacheMap
 * off the main thread, then broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR with
 * FILENAME when the file is missing or unreadable.
 */
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fileName = intent.getStringExtra("com.lanrovo.hani.chaker.extra.FILENAME");
		new AsyncTask<Void, Void, AudioCacheMap>() {
			@Override
			protected AudioCacheMap doInBackground(Void... params) {
				Parcel parcel = Parcel.obtain();
				try {
					byte[] data = Files.readAllBytes(getFileStreamPath(fileName).toPath());
					parcel.unmarshall(data, 0, data.length);
					parcel.setDataPosition(0);
					return AudioCacheMap.CREATOR.createFromParcel(parcel);
				} catch (Exception e) {
					return null;
				} finally {
					parcel.recycle();
				}
			}

			@Override
			protected void onPostExecute(AudioCacheMap cache) {
				Intent broadcast = new Intent("com.lanrovo.hani.chaker.AudioCacheLoader.broadcast."
						+ (cache == null ? "ERROR" : "LOADED"));
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lanrovo.hani.chaker.extra.FILENAME", fileName);
				broadcast.putExtra("com.lanrovo.hani.chaker.extra.AUDIO_CACHE", cache);
				sendBroadcast(broadcast);
			}
		}.execute();
		return START_NOT_STICKY;
	}
}
