package com.lanrovo.hani.chaker;

/**
 * One entry of the cache: where its file is, how far its download got and whether it completed.
 */
public class CacheItem {

	public String path = "";
	public DownloadStatus status = DownloadStatus.NONE;
	public int progress;
	public boolean completed;

	/** The neutral item, given for a URI that has no entry. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
