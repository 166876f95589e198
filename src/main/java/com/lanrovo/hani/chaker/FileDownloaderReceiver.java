/*
 * Turns FileDownloader broadcasts into status changes on the service's cache and into the
 * service's own AudioCache broadcasts. Each branch reads the FROM_URI extra and acts only when it
 * is non-empty and already an entry in service.cache, so downloads the cache does not know are
 * ignored. DOWNLOADING and DOWNLOADED update the status and re-broadcast with the target path, and
 * DOWNLOADED also marks the entry completed and passes on the autoPlay flag. CANCELLED only
 * updates the status. ERROR sets the status to ERROR and broadcasts an error, carrying the message
 * when one is given.
 */
package com.lanrovo.hani.chaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public FileDownloaderReceiver(
			AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrovo.hani.chaker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String downloadingUri = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			if (downloadingUri != null
					&& downloadingUri.length() > 0
					&& service.cache.contains(downloadingUri)) {
				String toPath = intent
						.getStringExtra("com.lanrovo.hani.chaker.extra.TO_PATH");
				service.cache.setStatus(downloadingUri,
						DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(downloadingUri, toPath);
			}
		}
		// This if starts a new chain separate from the DOWNLOADING check above; an intent carries
		// a single action, so at most one branch runs.
		if ("com.lanrovo.hani.chaker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String downloadedUri = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			if (downloadedUri != null
					&& downloadedUri.length() > 0
					&& service.cache.contains(downloadedUri)) {
				String toPath = intent
						.getStringExtra("com.lanrovo.hani.chaker.extra.TO_PATH");
				service.cache.setCompleted(downloadedUri, true);
				service.cache.setStatus(downloadedUri,
						DownloadStatus.DOWNLOADED);
				// autoPlay is passed through from the intent, defaulting to false, so a listener
				// of the DOWNLOADED broadcast can start playback when the original request asked
				// for it.
				boolean autoPlay = intent.getBooleanExtra(
						"com.lanrovo.hani.chaker.extra.AUTOPLAY", false);
				service.broadcastDownloaded(downloadedUri, toPath,
						autoPlay);
			}
		} else if ("com.lanrovo.hani.chaker.FileDownloader.broadcast.CANCELLED"
				.equals(action)) {
			String cancelledUri = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			if (cancelledUri != null
					&& cancelledUri.length() > 0
					&& service.cache.contains(cancelledUri)) {
				service.cache.setStatus(cancelledUri,
						DownloadStatus.CANCELLED);
			}
		} else if ("com.lanrovo.hani.chaker.FileDownloader.broadcast.ERROR"
				.equals(action)) {
			String failedUri = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			if (failedUri != null
					&& failedUri.length() > 0
					&& service.cache.contains(failedUri)) {
				service.cache.setStatus(failedUri, DownloadStatus.ERROR);
				String errorMessage = intent
						.getStringExtra("com.lanrovo.hani.chaker.extra.ERROR_MESSAGE");
				// A non-empty message goes to broadcastErrorFile, which sends it in the FILE
				// extra; without one, broadcastError sends an empty FILE.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorFile(errorMessage);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
