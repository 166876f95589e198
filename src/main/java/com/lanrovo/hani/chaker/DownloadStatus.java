/*
 * The states a cache entry moves through; NONE is a new entry's default.
 */
package com.lanrovo.hani.chaker;

public enum DownloadStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
