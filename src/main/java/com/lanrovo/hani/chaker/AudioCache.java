/*
 * Declares the per-entry reads and writes that the service and the receivers use on its cache,
 * each addressing one entry by its key; AudioCacheMap is the implementation shown.
 */
package com.lanrovo.hani.chaker;

/**
 * Entries of downloaded audio, keyed by the source URI that each was downloaded from.
 */
public interface AudioCache {

	CacheItem getItem(String fileName);

	boolean contains(String fileName);

	boolean isCached(String fileName);

	DownloadStatus getStatus(String fileName);

	String getFileName(String fileName);

	String getPath(String fileName);

	String getCacheDirPath();

	/**
	 * In AudioCacheMap this path is derived from the key alone, unlike getPath, which gives the
	 * stored path.
	 */
	String getTempPath(String fileName);

	void setCompleted(String fileName, boolean completed);

	void setProgress(String fileName, int progress);

	void setPath(String fileName, String path);

	void setStatusWithProgress(String fileName, int progress, DownloadStatus downloadStatus);

	void setStatus(String fileName, DownloadStatus downloadStatus);

	void setListener(AudioCacheListener listener);
}
