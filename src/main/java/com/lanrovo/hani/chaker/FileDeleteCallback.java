package com.lanrovo.hani.chaker;

/**
 * Takes the result of deleting the file of one entry: a deleted file resets the entry and is
 * broadcast as DELETED, a file that stays is reported as an error.
 */
public class FileDeleteCallback {

	private final AudioCacheService service;
	private final String fileName, path;

	public FileDeleteCallback(AudioCacheService service, String fileName, String path) {
		this.service = service;
		this.fileName = fileName;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setCompleted(fileName, false);
			service.setStatus(fileName, DownloadStatus.READY);
			service.broadcastDeleted(fileName, path);
		} else {
			service.broadcastErrorMessage(fileName, "Could not delete " + path);
		}
	}
}
