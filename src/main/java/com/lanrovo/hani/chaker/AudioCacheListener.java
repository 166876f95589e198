package com.lanrovo.hani.chaker;

/**
 * Told by the cache of every status change of an entry.
 */
public interface AudioCacheListener {

	void onStatusChange(String fileName, DownloadStatus status);
}
