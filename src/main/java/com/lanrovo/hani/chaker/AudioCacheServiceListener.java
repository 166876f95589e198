package com.lanrovo.hani.chaker;

/**
 * Sends each status change of the service's cache out as a STATUS_CHANGE broadcast and to the
 * listener a client set on the service.
 */
public class AudioCacheServiceListener implements AudioCacheListener {

	final AudioCacheService service;

	public AudioCacheServiceListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String fileName, DownloadStatus status) {
		service.broadcastStatusChange(fileName, status);
		if (service.listener != null)
			service.listener.onStatusChange(fileName, status);
	}
}
