package com.lanrovo.hani.chaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts to entry status in the service's cache. Entries are keyed by the
 * source URI in FROM_URI, and URIs that are not in the cache are ignored.
 */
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
			String downloadingFileName = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			if (downloadingFileName != null
					&& downloadingFileName.length() > 0
					&& service.cache.contains(downloadingFileName)) {
				String toFileName = intent
						.getStringExtra("com.lanrovo.hani.chaker.extra.TO_PATH");
				service.cache.setStatus(downloadingFileName,
						DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(downloadingFileName, toFileName);
			}
		}
		if ("com.lanrovo.hani.chaker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String downloadedFileName = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			if (downloadedFileName != null
					&& downloadedFileName.length() > 0
					&& service.cache.contains(downloadedFileName)) {
				String toFileName = intent
						.getStringExtra("com.lanrovo.hani.chaker.extra.TO_PATH");
				// Only a finished download marks the entry completed; cancelled and failed
				// downloads change only the status.
				service.cache.setCompleted(downloadedFileName, true);
				service.cache.setStatus(downloadedFileName,
						DownloadStatus.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra(
						"com.lanrovo.hani.chaker.extra.AUTOPLAY", false);
				service.broadcastDownloaded(downloadedFileName, toFileName,
						autoPlay);
			}
		} else if ("com.lanrovo.hani.chaker.FileDownloader.broadcast.CANCELLED"
				.equals(action)) {
			String cancelledFileName = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			if (cancelledFileName != null
					&& cancelledFileName.length() > 0
					&& service.cache.contains(cancelledFileName)) {
				service.cache.setStatus(cancelledFileName,
						DownloadStatus.CANCELLED);
			}
		} else if ("com.lanrovo.hani.chaker.FileDownloader.broadcast.ERROR"
				.equals(action)) {
			String failedFileName = intent
					.getStringExtra("com.lanrovo.hani.chaker.extra.FROM_URI");
			if (failedFileName != null
					&& failedFileName.length() > 0
					&& service.cache.contains(failedFileName)) {
				service.cache.setStatus(failedFileName, DownloadStatus.ERROR);
				String errorMessage = intent
						.getStringExtra("com.lanrovo.hani.chaker.extra.ERROR_MESSAGE");
				// When a message is present it is sent in the FILE extra of the ERROR broadcast;
				// otherwise FILE is empty.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorFile(errorMessage);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
