/*
 * Runs each download as an AsyncTask on the thread pool, so several URIs can download at once.
 * onStartCommand keeps each task in downloads under its URI so a later CANCEL can find it. The
 * task removes itself on the main thread when it ends or is cancelled. Once the response is
 * accepted, a task sends one DOWNLOADING broadcast, and it ends with one of DOWNLOADED, ERROR or
 * CANCELLED. AUTOPLAY is only carried through into those broadcasts.
 */
package com.lanrovo.hani.chaker;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH off the main thread, one task per URI, and reports through the
 * FileDownloader broadcasts DOWNLOADING, DOWNLOADED, ERROR and CANCELLED. The action CANCEL with
 * FROM_URI stops that URI's download. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends Service {

	private final Map<String, Download> downloads = new HashMap<String, Download>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri = intent.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
		// A CANCEL for a URI with no running task, such as one that has already finished, does
		// nothing.
		if ("com.lanrovo.hani.chaker.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(fromUri);
			if (download != null)
				download.cancel(true);
		} else {
			Download download = new Download(intent);
			downloads.put(fromUri, download);
			// THREAD_POOL_EXECUTOR lets downloads run in parallel rather than one after another.
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return START_NOT_STICKY;
	}

	/** Gives null when the whole file is at toPath, else what went wrong. */
	private class Download extends AsyncTask<Void, Void, String> {

		final String fromUri, toPath, acceptHeader;
		final boolean autoPlay;
		final ArrayList<String> unacceptableMimeTypes;

		Download(Intent intent) {
			fromUri = intent.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			toPath = intent.getStringExtra("com.lanrovo.hani.chaker.extra.TO_PATH");
			acceptHeader = intent.getStringExtra("com.lanrovo.hani.chaker.extra.ACCEPT_HEADER");
			autoPlay = intent.getBooleanExtra("com.lanrovo.hani.chaker.extra.AUTOPLAY", false);
			unacceptableMimeTypes = intent.getStringArrayListExtra(
					"com.lanrovo.hani.chaker.extra.UNACCEPTABLE_MIME_TYPES");
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", acceptHeader);
				int code = connection.getResponseCode();
				// An error code ends the task before any file is opened.
				if (code >= 400)
					return "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
				String type = connection.getContentType();
				// Only the media type is compared; for example, "text/html; charset=utf-8" is
				// checked as "text/html".
				if (type != null && unacceptableMimeTypes.contains(type.split(";")[0].trim()))
					return "Unacceptable content type " + type + ": " + fromUri;
				// Triggers onProgressUpdate on the main thread, which sends the DOWNLOADING
				// broadcast.
				publishProgress();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(toPath);
				try {
					byte[] buffer = new byte[8192];
					// isCancelled is checked before each read, so a cancel stops the copy within
					// one 8192-byte buffer, and onCancelled then deletes the partial file.
					for (int count; !isCancelled() && (count = in.read(buffer)) != -1;)
						out.write(buffer, 0, count);
				} finally {
					out.close();
					in.close();
				}
				// This value is returned even after a cancel, but AsyncTask then calls onCancelled
				// instead of onPostExecute.
				return null;
			} catch (IOException e) {
				// The exception's text becomes the ERROR_MESSAGE of the broadcast.
				return e.toString();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			broadcast("DOWNLOADING", null);
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			downloads.remove(fromUri);
			if (errorMessage == null) {
				broadcast("DOWNLOADED", null);
			} else {
				// This also removes a file left partly written when the copy failed midway.
				new File(toPath).delete();
				broadcast("ERROR", errorMessage);
			}
		}

		@Override
		protected void onCancelled(String errorMessage) {
			downloads.remove(fromUri);
			new File(toPath).delete();
			broadcast("CANCELLED", null);
		}

		private void broadcast(String name, String errorMessage) {
			Intent intent = new Intent("com.lanrovo.hani.chaker.FileDownloader.broadcast." + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lanrovo.hani.chaker.extra.FROM_URI", fromUri);
			intent.putExtra("com.lanrovo.hani.chaker.extra.TO_PATH", toPath);
			intent.putExtra("com.lanrovo.hani.chaker.extra.AUTOPLAY", autoPlay);
			// The message is null for every broadcast except ERROR.
			intent.putExtra("com.lanrovo.hani.chaker.extra.ERROR_MESSAGE", errorMessage);
			sendBroadcast(intent);
		}
	}
}
